/*
 * Exercises the share channel through a FlutterEngine attached to a Robolectric activity.
 * Installed apps are faked through the shadow PackageManager, and the tests read the intents that
 * the activity started. dart() registers the plugins and attaches the activity each time it is
 * called, so every channel call goes through it. share sends shareToPlatform with a fixed link,
 * title and content, plus an image only when one is given.
 */
package app.lordaren;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageInfo;

import androidx.core.content.FileProvider;

import com.umeng.socialize.PlatformConfig;
import com.umeng.socialize.bean.SHARE_MEDIA;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugins.GeneratedPluginRegistrant;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    static final String CH = "channel.example/share";
    final Application app = RuntimeEnvironment.getApplication();
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * JUnit creates a new instance for each test, so every test gets its own engine and activity.
     */
    final FlutterEngine engine = new FlutterEngine(app);

    DartExecutor dart() {
        GeneratedPluginRegistrant.registerWith(engine);
        engine.attachToActivity(activity);
        return engine.getDartExecutor();
    }

    void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    DartExecutor.Reply share(String platform, byte[] image) {
        // The arguments are copied into a HashMap because Map.of is unmodifiable, and the image
        // has to be added conditionally.
        Map<String, Object> args = new HashMap<>(Map.of("platform", platform, "url", "https://e.x/a", "title", "T", "content", "C"));
        if (image != null) args.put("image", image);
        return dart().call(CH, "shareToPlatform", args);
    }

    @Test
    public void shareInitSetsKeys() {
        DartExecutor.Reply r = dart().call(CH, "shareInit", Map.of("umengAppkey", "um1", "wxAppKey", "wx1",
                "wxAppSecret", "wxs", "dingAppKey", "ding1", "qqAppKey", "qq1", "qqAppSecret", "qqs"));
        assertEquals("shareInitSuccess", r.value);
        // Each platform key is stored in PlatformConfig's static appKeys map under its SHARE_MEDIA
        // value.
        assertEquals("wx1", PlatformConfig.appKeys.get(SHARE_MEDIA.WEIXIN));
        assertEquals("ding1", PlatformConfig.appKeys.get(SHARE_MEDIA.DINGTALK));
        assertEquals("qq1", PlatformConfig.appKeys.get(SHARE_MEDIA.QQ));
        // the provider that QQ hands the image through
        assertEquals("content://app.lordaren.fileprovider/files/s.png", FileProvider.getUriForFile(app,
                PlatformConfig.qqFileProvider, new File(app.getFilesDir(), "s.png")).toString());
    }

    @Test
    public void shareHandsLinkToInstalledApp() {
        install("com.tencent.mm");
        DartExecutor.Reply r = share("SharePlatformWeChat", null);
        // The link is sent as EXTRA_TEXT on an intent addressed to the installed package.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.tencent.mm", sent.getPackage());
        assertEquals("https://e.x/a", sent.getStringExtra(Intent.EXTRA_TEXT));
        // A thumb is sent even when the caller gave no image.
        assertTrue(sent.getByteArrayExtra("thumb").length > 0);
        // No reply has arrived yet, so this share leaves the Dart call open.
        assertFalse(r.await(0));
    }

    @Test
    public void shareWithoutAppIsAnError() {
        // Nothing is installed in this test, so sharing to that platform replies "shareError".
        assertEquals("shareError", share("SharePlatformQQ", null).errorCode);
    }

    @Test
    public void activityResultFinishesShare() {
        install("com.alibaba.android.rimet");
        DartExecutor.Reply r = share("SharePlatformDingDing", new byte[]{1, 2});
        ShadowActivity.IntentForResult sent = shadowOf(activity).getNextStartedActivityForResult();
        // An image that is given is passed through as the thumb bytes, unchanged.
        assertArrayEquals(new byte[]{1, 2}, sent.intent.getByteArrayExtra("thumb"));
        engine.onActivityResult(sent.requestCode, Activity.RESULT_OK, null);
        // The share was started for a result. The reply becomes "success" only after the engine
        // relays RESULT_OK for that same request code.
        assertEquals("success", r.value);
    }

    @Test
    public void copyUrlFillsClipboard() {
        // Copying the link needs no installed app and replies "success" straight away.
        assertEquals("success", share("SharePlatformCopyUrl", null).value);
        ClipboardManager cm = app.getSystemService(ClipboardManager.class);
        assertEquals("https://e.x/a", cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void isInstallAsksPackageManager() {
        install("com.tencent.mobileqq");
        assertEquals(true, dart().call(CH, "isInstall", Map.of("platform", "SharePlatformQQ")).value);
        assertEquals(false, dart().call(CH, "isInstall", Map.of("platform", "SharePlatformWeChat")).value);
        // An unknown platform name replies false rather than an error.
        assertEquals(false, dart().call(CH, "isInstall", Map.of("platform", "Other")).value);
    }
}
