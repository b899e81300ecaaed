// Stand-in for the share SDK: hands a web link to the platform's app with a send intent, started
// for a result that UMShareAPI.onActivityResult turns into the listener's answer. A missing app is
// reported as an error at once.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMWeb;

public class ShareAction {
    private final Activity activity;
    private UMWeb web;
    private SHARE_MEDIA platform;
    private UMShareListener listener;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction withMedia(UMWeb web) {
        this.web = web;
        return this;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        this.listener = listener;
        return this;
    }

    public void share() {
        UMShareAPI api = UMShareAPI.get(activity);
        if (!api.isInstall(activity, platform)) {
            if (listener != null) {
                listener.onError(platform, new IllegalStateException(platform + " app is not installed"));
            }
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setPackage(platform.packageName)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, web.url)
                .putExtra(Intent.EXTRA_SUBJECT, web.title)
                .putExtra("description", web.description)
                .putExtra("thumb", web.thumb == null ? null : web.thumb.bytes)
                .putExtra("appKey", PlatformConfig.appKeys.get(platform));
        api.pending(platform, listener);
        activity.startActivityForResult(intent, UMShareAPI.REQUEST_CODE);
    }
}
