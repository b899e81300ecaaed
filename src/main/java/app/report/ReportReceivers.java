/*
 * Registers the broadcast receivers that react to report failures and schedule suggestions. JSON
 * and IO error notices add one to a per-file count in FailureCounter and delete the file once the
 * limit is reached; schedule notices with a time not in the past are forwarded to the
 * ScheduleCallback given at construction.
 */
package app.report;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import java.io.File;

import org.apache.commons.io.FileUtils;

import app.analytics.util.Log;

public class ReportReceivers {

	/**
	 * 针对同一文件重试上限
	 */
	final static int MAX_FAILURES = 10;
	/**
	 * Threshold used for JSON errors; MAX_FAILURES is the threshold for IO errors.
	 */
	final static int MAX_RETRY_COUNT = 10;

	private final Context appContext;
	private final FailureCounter failureCounter;
	/**
	 * receives the next schedule time
	 */
	private final ScheduleCallback callback;

	ReportReceivers(@NonNull Context context, @NonNull ScheduleCallback callback) {
		// The application context outlives any activity passed in, so the long-lived receivers do
		// not hold a shorter-lived context.
		this.appContext = context.getApplicationContext();
		this.failureCounter = new FailureCounter(appContext);
		this.callback = callback;
	}

	/**
	 * Call it once per instance: a second call registers more receivers, and each would count the
	 * same notice again.
	 */
	ReportReceivers registerReceivers() {
		ReportIntents.registerJsonErrorReceiver(appContext, new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				final File file = ReportIntents.IntentExtras.getFileExtra(intent);
				if (file != null) {
					// On the 10th notice for the same file name, the file is deleted. The count
					// is then cleared, so a later file with that name starts from zero.
					if (failureCounter.recordFailure(file, 1, MAX_RETRY_COUNT)) {
						Log.info("SHWReport", "[notf-json] del file " + file.getPath());
						FileUtils.deleteQuietly(file);
						failureCounter.clearFailures(file);
					}
				}
			}
		});
		ReportIntents.registerIoErrorReceiver(appContext, new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				final File file = ReportIntents.IntentExtras.getFileExtra(intent);
				if (file != null) {
					// Uses the same counter and file-name key as the JSON receiver, so JSON and IO
					// notices for one file add to a single shared count.
					if (failureCounter.recordFailure(file, 1, MAX_FAILURES)) {
						Log.info("SHWReport", "[notf-io] del file " + file.getPath());
						FileUtils.deleteQuietly(file);
						failureCounter.clearFailures(file);
					}
				}
			}
		});
		ReportIntents.registerScheduleReceiver(appContext, new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				final long nextTime = ReportIntents.IntentExtras.getTimeExtra(intent);
				// Suggestions for a time already past are dropped without calling back.
				if (nextTime >= System.currentTimeMillis()) {
					Log.info("SHWReport", "[notf-sch] next time " + nextTime);
					if (ReportReceivers.this.callback != null) {
						ReportReceivers.this.callback.onNextSchedule(nextTime);
					}
				}
			}
		});
		return this;
	}

	/**
	 * ScheduleCallback 报告计划回调
	 */
	interface ScheduleCallback {
		void onNextSchedule(long time);
	}
}
