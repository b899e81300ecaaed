package app.analytics.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public class JobHelper {

    /**
     * Enables the job's service, so that JobScheduler can start it.
     */
    public static void prepare(Context context, ComponentName component) {
        context.getPackageManager().setComponentEnabledSetting(component,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }
}
