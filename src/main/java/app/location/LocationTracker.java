/*
 * Feeds device location fixes into Analytics.recordLocation and answers one-off requests for the
 * last known position. A single lazily created instance owns one listener; both start methods
 * first remove that listener's existing registration and then register it again on the passive
 * provider with their own interval and distance. getLastKnownLocation reads the GPS and network
 * providers separately and lets chooseBetterLocation pick between them.
 */
package app.location;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.Nullable;

import app.analytics.Analytics;
import app.analytics.util.Log;
import app.analytics.util.PermissionChecker;

/**
 * LocationTracker 定位跟踪器
 *
 */
public class LocationTracker {

	private static final String TAG = "SHWLocation";

	/**
	 * One listener for the life of the instance, so removeUpdates on it cancels whichever request
	 * either start method registered earlier.
	 */
	private PassiveLocationListener listener = new PassiveLocationListener();

	public static LocationTracker getInstance(){
		return LocationTracker.InstanceHolder.getInstance();
	}

	/**
	 * The JVM initializes this holder only on the first getInstance call, so INSTANCE is created
	 * lazily and exactly once.
	 */
	private static class InstanceHolder{
		private static LocationTracker INSTANCE = new LocationTracker();
		public static LocationTracker getInstance(){
			return INSTANCE;
		}
	}

	public void startPassiveUpdates(Context context) {
		if (PermissionChecker.check(context, ACCESS_FINE_LOCATION)) {
			LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			stopUpdates(context, locationManager);
			// The passive provider only delivers fixes that other requests produce; these limits
			// are 1,800,000 ms (30 minutes) and 1000 meters between callbacks.
			locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 30 * 60 * 1000, 1000, listener);
		}
	}

	public void startFrequentUpdates(Context context) {
		if (PermissionChecker.check(context, ACCESS_FINE_LOCATION)) {
			LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			stopUpdates(context, locationManager);
			// Tighter limits than the passive mode: 60,000 ms and 100 meters.
			locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 60 * 1000, 100, listener);
		}
	}

	private void stopUpdates(Context context, LocationManager locationManager) {
		if (PermissionChecker.check(context, ACCESS_FINE_LOCATION)) {
			locationManager.removeUpdates(listener);
		}
	}

	/**
	 * 获取最后已知位置
	 * <p>
	 * 分别尝试从 GPS 和基站读取，若同时存在则选取两者之间“较优”的那个
	 */
	@Nullable public Location getLastKnownLocation(Context context) {
		// Each provider is read in its own try block, so a missing permission or a thrown error
		// leaves only that provider's value null.
		Location gpsLocation = null;
		Location networkLocation = null;
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		try {
			if (PermissionChecker.check(context, ACCESS_FINE_LOCATION)) {
				gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			}
		} catch (Throwable e) {
			Log.error(TAG, "failed to obtain last known location from gps", e);
		}
		try {
			if (PermissionChecker.check(context, ACCESS_COARSE_LOCATION)) {
				networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
		} catch (Throwable e) {
			Log.error(TAG, "failed to obtain last known location from network", e);
		}
		// Both providers empty yields null; with only one present, chooseBetterLocation returns
		// it.
		if (gpsLocation == null && networkLocation == null) {
			return null;
		}
		return chooseBetterLocation(gpsLocation, networkLocation);
	}

	/**
	 * 选择两个 Location 之间"较优"的那个
	 *
	 */
	public static Location chooseBetterLocation(Location a, Location b) {
		if (a == null && b == null) {
			return null;
		}
		if (b == null && a != null) {
			return a;
		}
		if (a == null) {
			return b;
		}
		long aTime;
		long bTime;
		// From API 17 the monotonic time since boot in nanoseconds is used; older versions fall
		// back to wall-clock milliseconds. Both fixes are always read in the same unit.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			aTime = a.getElapsedRealtimeNanos();
			bTime = b.getElapsedRealtimeNanos();
		} else {
			aTime = a.getTime();
			bTime = b.getTime();
		}
		long timespan = aTime - bTime;
		// Accuracy is a radius in meters, so smaller is better; the int cast truncates, so a 12.5
		// against a 12.0 gives 0 and the two count as equally accurate.
		int accDiff = (int) (a.getAccuracy() - b.getAccuracy());

		// a is not newer and not more accurate than b
		if (timespan <= 0 && accDiff >= 0) {
			return b;
		}
		return a;
	}

	private LocationTracker(){}

	/**
	 * PassiveLocationListener 被动式定位监听器
	 */
	private static class PassiveLocationListener implements LocationListener {

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onLocationChanged(Location location) {
			// Every delivered fix is forwarded unfiltered; the other callbacks do nothing.
			Analytics.recordLocation(location);
		}
	}
}
