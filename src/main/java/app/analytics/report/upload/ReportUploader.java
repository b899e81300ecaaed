package app.analytics.report.upload;

import android.content.Context;

import androidx.annotation.NonNull;

import app.analytics.AnalyticsConstants.MetaDataKeys;
import app.analytics.AnalyticsConstants.RequestParams;
import app.analytics.AnalyticsConstants.ResponseKeys;
import app.analytics.AnalyticsConstants.RetryPolicy;
import app.analytics.AnalyticsConstants.ServerUrls;
import app.analytics.AnalyticsConstants.StatusCode;
import app.analytics.Sinks;
import app.analytics.Sinks.SinkPriority;
import app.analytics.util.DeviceUtils;
import app.analytics.util.Log;
import app.analytics.util.MetaDataReader;
import app.report.ReportIntents;
import app.report.UploadStateStore;
import app.report.UploadStateStore.UploadState;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the files that the sinks rotated out, and emergency payloads, to the log server.
 */
public class ReportUploader {

	private static final String TAG = "SHWReport";

	private final Context context;

	public ReportUploader(@NonNull Context context) {
		this.context = context.getApplicationContext();
		// A process that the system started for the report job has not run Analytics.init.
		if (Sinks.getSink(SinkPriority.NORMAL) == null) {
			Sinks.init(this.context);
		}
	}

	/**
	 * Uploads every rotated file, prioritized first. Returns at once while another upload runs,
	 * unless ignoreUploadState is true.
	 */
	public void upload(boolean ignoreUploadState) {
		UploadStateStore store = UploadStateStore.getInstance();
		synchronized (store) {
			if (!ignoreUploadState && store.getState() == UploadState.UPLOADING) {
				Log.info(TAG, "upload already in progress");
				return;
			}
			store.setState(UploadState.UPLOADING);
		}
		try {
			for (SinkPriority priority : new SinkPriority[]{SinkPriority.PRIORITIZED, SinkPriority.NORMAL}) {
				for (File file : Sinks.getSink(priority).readyFiles()) {
					if (!uploadFile(file, priority.name())) {
						return;
					}
				}
			}
		} finally {
			store.setState(UploadState.UPLOAD_FINISHED);
		}
	}

	/**
	 * Sends one payload at once, not through a file.
	 *
	 * @return true if the server took it
	 */
	public boolean uploadEmergency(@NonNull String message) {
		try {
			return isAccepted(submit("EMERGENCY", message).getInt(ResponseKeys.CODE));
		} catch (IOException | JSONException e) {
			Log.e(TAG, "emergency upload failed", e);
			return false;
		}
	}

	/**
	 * @return false if the remaining files must wait: the connection failed or the server is rate
	 * limited
	 */
	private boolean uploadFile(File file, String type) {
		try {
			JSONObject reply = submit(type, new String(readAll(new FileInputStream(file)), "UTF-8"));
			int code = reply.getInt(ResponseKeys.CODE);
			if (code == StatusCode.RATE_LIMITED) {
				ReportIntents.sendScheduleSuggestion(context, reply.getLong(ResponseKeys.RATE_RESET));
				return false;
			}
			// REQUEST_INVALID: the server dropped these logs, so a retry would be dropped too.
			if (isAccepted(code) || code == StatusCode.REQUEST_INVALID) {
				Log.info(TAG, "uploaded " + file.getName() + ", code=" + code);
				file.delete();
			} else {
				Log.warn(TAG, "server kept " + file.getName() + ": " + code + " " + reply.optString(ResponseKeys.MSG));
			}
			return true;
		} catch (JSONException e) {
			Log.e(TAG, "bad reply for " + file.getName(), e);
			ReportIntents.sendJsonError(context, file);
			return true;
		} catch (IOException e) {
			Log.e(TAG, "upload failed for " + file.getName(), e);
			ReportIntents.sendIoError(context, file);
			return false;
		}
	}

	private static boolean isAccepted(int code) {
		return code == StatusCode.SUCCESS || code == StatusCode.SERVER_ACCEPTED || code == StatusCode.SERVER_PARTIAL;
	}

	/**
	 * POSTs data (events, each followed by ServiceConfig.SEPARATOR) to the submit URL, the other
	 * parameters in its query, and returns the reply's JSON.
	 */
	private JSONObject submit(String type, String data) throws IOException, JSONException {
		String query = RequestParams.APP_KEY_PARAM + encode(MetaDataReader.read(context, MetaDataKeys.APP_KEY))
				+ "&" + RequestParams.PKG_PARAM + encode(context.getPackageName())
				+ "&" + RequestParams.UID_PARAM + encode(DeviceUtils.getUuid(context))
				+ "&" + RequestParams.TYPE_PARAM + encode(type);
		HttpURLConnection connection = (HttpURLConnection) new URL(ServerUrls.SUBMIT_URL + query).openConnection();
		try {
			connection.setConnectTimeout((int) RetryPolicy.CONNECT_TIMEOUT);
			connection.setReadTimeout((int) RetryPolicy.READ_TIMEOUT);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write((RequestParams.DATA_PARAM + encode(data)).getBytes("UTF-8"));
			out.close();
			if (connection.getResponseCode() != RetryPolicy.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode());
			}
			return new JSONObject(new String(readAll(connection.getInputStream()), "UTF-8"));
		} finally {
			connection.disconnect();
		}
	}

	private static String encode(String value) throws IOException {
		return URLEncoder.encode(value, "UTF-8");
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
