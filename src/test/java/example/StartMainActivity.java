package example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.galnetra.magic.app.MainActivity;

/**
 * The start: launches MainActivity as the launcher would. On a build that is not signed with the
 * app's key its signature check shows the toast and ends the process. Not part of the test run
 * (the name has no Test in it); README says how to run it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartMainActivity {

    @Test
    public void start() {
        Robolectric.buildActivity(MainActivity.class).setup();
    }
}
