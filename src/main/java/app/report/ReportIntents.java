/*
 * Defines the local broadcast actions and extras through which report failures and schedule
 * suggestions reach their receivers. Senders build an Intent with an action and optional extra and
 * hand it to BroadcastHelper; receivers are registered for one action each, and IntentExtras reads
 * the extras back with fallbacks.
 */
package app.report;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.analytics.util.BroadcastHelper;
import app.analytics.util.Log;

import java.io.File;
import java.util.Date;

public class ReportIntents {

	private static final String TAG = "SHWReport";

	// supported intent actions
	private static final String ACTION_JSON_ERR = "com.zhiyun.analytics.report.NOTIF_JSON_ERR";
	/**
	 * Each action gets its own IntentFilter, so a receiver only sees the kind of notice it was
	 * registered for.
	 */
	private static final String ACTION_IO_ERR = "com.zhiyun.analytics.report.NOTIF_IO_ERR";
	private static final String ACTION_ENCRYPT_ERR = "com.zhiyun.analytics.report.NOTIF_ENCRYPT_ERR";
	private static final String ACTION_SCHEDULE = "com.zhiyun.analytics.report.NOTIF_SCHEDULE";

	// supported intent extras
	private static final String EXTRA_FILE = "file";
	private static final String EXTRA_TIME = "time";

	/**
	 * The time is an epoch-millisecond value; the Date is only for the log line.
	 */
	public static void sendScheduleSuggestion(Context context, long nextTime) {
		Log.info(TAG, "suggest next schedule: " + new Date(nextTime));
		Intent intent = new Intent(ACTION_SCHEDULE);
		intent.putExtra(EXTRA_TIME, nextTime);
		BroadcastHelper.send(context, intent);
	}

	public static void registerJsonErrorReceiver(Context context, BroadcastReceiver receiver) {
		BroadcastHelper.register(context, receiver, new IntentFilter(ACTION_JSON_ERR));
	}

	public static void registerScheduleReceiver(Context context, BroadcastReceiver receiver) {
		BroadcastHelper.register(context, receiver, new IntentFilter(ACTION_SCHEDULE));
	}

	public static void sendJsonError(Context context, File file) {
		Intent intent = new Intent(ACTION_JSON_ERR);
		// The absolute path is sent so the receiver can rebuild the same File without knowing the
		// sender's working directory.
		intent.putExtra(EXTRA_FILE, file.getAbsolutePath());
		BroadcastHelper.send(context, intent);
	}

	public static void sendEncryptError(Context context) {
		Intent intent = new Intent(ACTION_ENCRYPT_ERR);
		BroadcastHelper.send(context, intent);
	}

	public static void registerIoErrorReceiver(Context context, BroadcastReceiver receiver) {
		BroadcastHelper.register(context, receiver, new IntentFilter(ACTION_IO_ERR));
	}

	public static void sendIoError(Context context, File file) {
		Intent intent = new Intent(ACTION_IO_ERR);
		intent.putExtra(EXTRA_FILE, file.getAbsolutePath());
		BroadcastHelper.send(context, intent);
	}

	public static class IntentExtras {

		/**
		 * Returns null when the intent carries no file path, as with the schedule and encryption
		 * intents.
		 */
		public static File getFileExtra(Intent intent) {
			String filePath = intent.getStringExtra(EXTRA_FILE);
			File file = null;
			if (filePath != null) {
				file = new File(filePath);
			}
			return file;
		}

		public static long getTimeExtra(Intent intent) {
			// A missing time falls back to the current moment, which a receiver can treat as due
			// now.
			return intent.getLongExtra(EXTRA_TIME, System.currentTimeMillis());
		}
	}
}
