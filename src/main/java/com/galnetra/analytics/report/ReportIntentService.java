package com.galnetra.analytics.report;

import android.app.IntentService;
import android.content.Intent;

import app.analytics.report.upload.ReportUploader;

/**
 * Started by AlarmManager below API 21 (ReportScheduler). onHandleIntent runs on a worker thread.
 */
public class ReportIntentService extends IntentService {

	public ReportIntentService() {
		super("ReportIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		new ReportUploader(this).upload(false);
	}
}
