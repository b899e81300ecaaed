/*
 * Counts failures per report file in a private SharedPreferences store and tells the caller when a
 * file's count reaches a threshold.
 */
package app.report;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import app.analytics.AnalyticsConstants.StorageNames;

import java.io.File;

class FailureCounter {

	private final SharedPreferences prefs;

	public FailureCounter(Context context) {
		prefs = context.getSharedPreferences(StorageNames.FAILS_PREF_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * 记录一次失败
	 *
	 * @return 若失败次数达到指定阈值，则返回 true
	 */
	public boolean recordFailure(@NonNull File file, int incrBy, int threshold) {
		// The key is the file name alone, so same-named files in different directories share a
		// count; an unseen name starts at 0, and with 9 stored, incrBy 1 and threshold 10 this
		// returns true.
		int fails = prefs.getInt(file.getName(), 0) + incrBy;
		prefs.edit().putInt(file.getName(), fails).apply();
		return fails >= threshold;
	}

	/**
	 * 清除文件失败计数
	 *
	 */
	public void clearFailures(@NonNull File file) {
		prefs.edit().remove(file.getName()).apply();
	}
}
