/*
 * Runs report uploads on three paths: an in-process loop on a handler thread, a system job or
 * alarm, and one-off uploads on new threads or the handler. The constructor registers
 * ReportReceivers, whose schedule suggestions either start the foreground loop or schedule a
 * system task. reportEmergency and startForegroundReporting share one lazily created handler, and
 * the platform strategy is also created lazily, once. Each ReportUploader call reads its settings
 * from configSupplier at the time it runs.
 */
package app.report;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import com.galnetra.analytics.report.ReportIntentService;
import com.galnetra.analytics.report.ReportJobService;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import app.analytics.Analytics;
import app.analytics.AnalyticsConfig;
import app.analytics.util.ConfigProvider;
import app.analytics.util.JobHelper;
import app.analytics.util.Log;
import app.analytics.report.upload.ReportUploader;

import java.util.concurrent.atomic.AtomicInteger;

public class ReportScheduler {

	private static final String TAG = "SHWReport";

	/** JobScheduler.schedule requires a job ID */
	private static final int JOB_ID = 1000;

	/**
	 * Counts requestReporting calls since the last report that was actually started.
	 */
	private AtomicInteger requestCounter = new AtomicInteger(0);

	/**
	 * Volatile so the double-checked creation below publishes a fully built Handler to other
	 * threads; whichever method runs first creates the thread, and the other reuses it.
	 */
	volatile Handler handler;

	Runnable periodicReport;

	private final ConfigProvider<AnalyticsConfig> configSupplier;

	private volatile Scheduler strategy;

	public ReportScheduler(@NonNull Context context, @NonNull ConfigProvider<AnalyticsConfig> configSupplier) {
		this.configSupplier = configSupplier;
		// Each run uploads synchronously and then reposts itself, so the next run comes retry
		// interval after the upload ends, and the loop continues until stopForegroundReporting
		// removes it.
		this.periodicReport = new Runnable() {
			@Override
			public void run() {
				new ReportUploader(context).upload(false);
				// Safe to use here because this runnable is only ever posted through the handler.
				handler.postDelayed(this, configSupplier.get().getRetryIntervalMs());
				Log.info(TAG, "report in forground");
			}
		};
		ReportReceivers receivers = new ReportReceivers(context, new ReportReceivers.ScheduleCallback() {
			@Override
			public void onNextSchedule(long time) {
				// When analytics is enabled the suggested time is ignored and the loop starts
				// immediately; otherwise the time becomes the start of a periodic task with the
				// session timeout as its interval.
				if (Analytics.isEnabled()) {
					startForegroundReporting(0);
				} else {
					// schedule a new task
					scheduleReporting(context, time, configSupplier.get().getSessionTimeoutMs());
				}
			}
		});
		receivers.registerReceivers();
	}

	/**
	 * 上报紧急消息
	 *
	 * @param message 任意字符串消息
	 */
	public void reportEmergency(@NonNull Context context, @NonNull String message) {
		reportEmergency(context, message, null);
	}

	/**
	 * 指定失败执行代码，若上报失败则会回调
	 *
	 */
	public void reportEmergency(@NonNull Context context, @NonNull String message, @Nullable final Runnable runOnFailure) {
		if (handler == null) {
			synchronized (this) {
				if (handler == null) {
					HandlerThread handlerThread = new HandlerThread("EmergencyChannel", Process.THREAD_PRIORITY_DEFAULT);
					handlerThread.start();
					handler = new Handler(handlerThread.getLooper());
				}
			}
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Runs on the handler thread, so emergency uploads queue behind a running periodic
				// report instead of overlapping it.
				boolean uploadSuccess = new ReportUploader(context).uploadEmergency(message);
				if ((!uploadSuccess) && (runOnFailure != null)) {
					Log.warn(TAG, "emergency reporting failed, do runOnFailure callback");
					runOnFailure.run();
				}
			}
		});
	}

	/**
	 * 立即上报一次
	 */
	public void reportNow(@NonNull Context context) {
		// startTime equals now, so the strategy finds it within half the interval and also forces
		// an upload at once; with a 30000 ms timeout, about 0 is less than 15000.
		scheduleReporting(context, System.currentTimeMillis(), configSupplier.get().getSessionTimeoutMs());
	}

	/**
	 * 请求上报一次
	 * <p>
	 * 达到一定调用次数后 或 {@code force} 为 {@code true} 时才会触发实际上报动作
	 *
	 */
	public void requestReporting(@NonNull Context context, boolean force) {
		requestReporting(context, force, false);
	}

	/**
	 * 请求上报一次
	 * <p>
	 * 达到一定调用次数后 或 {@code force} 为 {@code true} 时才会触发实际上报动作
	 *
	 */
	void requestReporting(@NonNull Context context, boolean force, boolean ignoreUploadState) {
		Log.info(TAG, "requestReporting(), forced=" + force);
		int requests = requestCounter.incrementAndGet();
		// With analytics enabled every call reports; otherwise calls 1 and 2 only count and call 3
		// reports and resets the counter to 0.
		int countThreshold = Analytics.isEnabled() ? 1 : 3;
		boolean doReport = force || requests >= countThreshold;
		if (doReport) {
			// The upload runs on its own thread so the caller is not blocked by network work.
			new Thread(new Runnable() {
				@Override
				public void run() {
					new ReportUploader(context).upload(false);
				}
			}).start();
			requestCounter.set(0);
		}
	}

	/**
	 * Report in this process repeatedly
	 */
	public void startForegroundReporting(long delayMills) {
		if (handler == null) {
			synchronized (this) {
				if (handler == null) {
					HandlerThread handlerThread = new HandlerThread("forground", Process.THREAD_PRIORITY_DEFAULT);
					handlerThread.start();
					handler = new Handler(handlerThread.getLooper());
				}
			}
		}
		// A repeated start replaces the pending run, so only one loop reports.
		handler.removeCallbacks(periodicReport);
		handler.postDelayed(periodicReport, delayMills);
	}

	/**
	 * Stop foreground reporting
	 */
	public void stopForegroundReporting() {
		// A null handler means nothing was ever started, so there is nothing to remove.
		if (handler != null) {
			handler.removeCallbacks(periodicReport);
		}

	}

	/**
	 * 按规定周期执行日志上报
	 */
	public void scheduleReporting(@NonNull Context context, long startTime, long intervalMills) {
		ensureStrategy();
		strategy.schedule(context, startTime, intervalMills);

	}

	private void ensureStrategy() {
		if (strategy == null) {
			synchronized (this) {
				if (strategy == null) {
					// JobScheduler is available from API 21; older versions use AlarmManager.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						strategy = new JobServiceScheduler();
					} else {
						strategy = new AlarmScheduler();
					}
				}
			}
		}
	}

	private PendingIntent createReportIntent(Context context) {
		Intent intent = new Intent(context, ReportIntentService.class);
		// Request code 0 with FLAG_UPDATE_CURRENT yields a matching PendingIntent every time, so a
		// new alarm replaces the old one and cancel finds it.
		return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	// a strategy for job scheduling on specific platform
	interface Scheduler {
		void schedule(Context context, long startTime, long intervalMills);

		void cancel(Context context);
	}

	private class AlarmScheduler implements Scheduler {

		@Override
		public void schedule(Context context, long startTime, long intervalMills) {
			Log.info(TAG, String.format("scheduling job with Alarm, s=%d, i=%d", startTime, intervalMills));
			AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// RTC uses wall-clock time and does not wake the device; inexact repeats let the
			// system batch the alarm with others.
			mgr.setInexactRepeating(AlarmManager.RTC, startTime, intervalMills, createReportIntent(context));
			// specified startTime is close
			if (startTime - System.currentTimeMillis() < intervalMills / 2) {
				Log.info(TAG, "specified startMillis is close, request reporting now");
				requestReporting(context, true);
			}

		}

		@Override
		public void cancel(Context context) {
			Log.info(TAG, "canceling job with Alarm ...");
			AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			mgr.cancel(createReportIntent(context));
		}
	}

	private class JobServiceScheduler implements Scheduler {

		@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
		@Override
		public void schedule(Context context, long startTime, long intervalMills) {
			Log.info(TAG, String.format("scheduling job with JobScheduler, s=%d, i=%d", startTime, intervalMills));
			ComponentName component = new ComponentName(context, ReportJobService.class);
			JobHelper.prepare(context, component);
			JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
			// Scheduling again with the same JOB_ID replaces the previous job; startTime is not
			// passed to the job and only feeds the closeness check below.
			JobInfo jobInfo = new JobInfo.Builder(JOB_ID, component)
								  .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
								  .setPeriodic(intervalMills)
								  .build();
			scheduler.schedule(jobInfo);

			// specified startTime is close
			if (startTime - System.currentTimeMillis() < intervalMills / 2) {
				Log.info(TAG, "specified startMillis is close, request reporting now");
				requestReporting(context, true);
			}
		}

		@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
		@Override
		public void cancel(Context context) {
			Log.info(TAG, "canceling job with JobScheduler ...");
			JobScheduler mgr = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
			// Cancelling by JOB_ID removes the single job this class ever schedules.
			mgr.cancel(JOB_ID);
		}
	}
}
