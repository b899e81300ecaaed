/*
 * Checks how chooseBetterLocation picks between two fixes, or between a fix and null, using only
 * elapsed-realtime time and accuracy.
 */
package app.location;

import static app.location.LocationTracker.chooseBetterLocation;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationTrackerTest {

    @Test
    public void choosesTheNewerOrMoreAccurate() {
        Location b = location(1000, 10.2f);
        assertNull(chooseBetterLocation(null, null));
        assertSame(b, chooseBetterLocation(null, b));
        assertSame(b, chooseBetterLocation(b, null));

        Location newer = location(2000, 50);
        // The fix at time 2000 wins over the one at 1000 even though its accuracy radius, 50, is
        // worse than 10.2.
        assertSame(newer, chooseBetterLocation(newer, b));
        Location moreAccurate = location(1000, 5);
        // At the same time of 1000, an accuracy of 5 beats 10.2.
        assertSame(moreAccurate, chooseBetterLocation(moreAccurate, b));
        // same time, and 10.9 - 10.2 truncates to 0: a tie goes to b
        assertSame(b, chooseBetterLocation(location(1000, 10.9f), b));
    }

    /**
     * Only elapsed realtime and accuracy are set, the two values these cases vary.
     */
    private static Location location(long elapsedNanos, float accuracy) {
        Location location = new Location("gps");
        location.setElapsedRealtimeNanos(elapsedNanos);
        location.setAccuracy(accuracy);
        return location;
    }
}
