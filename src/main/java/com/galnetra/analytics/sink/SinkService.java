package com.galnetra.analytics.sink;

import android.content.Context;

import app.analytics.Analytics;

/**
 * SinkManager.flush hands uploads on to the reporting through these.
 */
public class SinkService {

    /**
     * Counts towards the next upload, see ReportScheduler.requestReporting.
     */
    public static void requestUpload(Context context) {
        Analytics.getReportScheduler().requestReporting(context, false);
    }

    /**
     * Uploads now.
     */
    public static void triggerUpload(Context context) {
        Analytics.getReportScheduler().requestReporting(context, true);
    }
}
