package com.galnetra.analytics.report;

import android.app.job.JobParameters;
import android.app.job.JobService;

import app.analytics.report.upload.ReportUploader;

/**
 * Started by JobScheduler (ReportScheduler from API 21). The upload runs off the main thread.
 */
public class ReportJobService extends JobService {

	@Override
	public boolean onStartJob(final JobParameters params) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				new ReportUploader(getApplicationContext()).upload(false);
				jobFinished(params, false);
			}
		}).start();
		return true;
	}

	@Override
	public boolean onStopJob(JobParameters params) {
		// the job is periodic: the next run uploads what is left
		return false;
	}
}
