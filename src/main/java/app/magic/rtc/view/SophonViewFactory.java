/*
 * Builds a SophonPlatformView for each Flutter view request and records its surface in
 * SophonViewRegistry. The creation arguments are decoded by the standard codec. A non-empty
 * "userId" files the surface under that key in the shared map; otherwise the surface becomes the
 * single current view.
 */
package app.magic.rtc.view;

import android.content.Context;

import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import org.webrtc.sdk.SophonSurfaceView;

public final class SophonViewFactory extends PlatformViewFactory {
    public SophonViewFactory() {
        // StandardMessageCodec decodes the creation params that arrive as args in create.
        super(StandardMessageCodec.INSTANCE);
    }

    @Override
    @NotNull
    public PlatformView create(@NotNull Context context, int viewId, @Nullable Object args) {
        SophonPlatformView platformView = new SophonPlatformView(context);

        Map<?, ?> argsMap = args != null ? (Map<?, ?>) args : null;
        String userId = argsMap != null ? (String) argsMap.get("userId") : null;
        // For example, userId "alice" stores the surface under key "alice", while a missing or
        // empty userId replaces the current view.
        if (userId != null && !userId.equals("")) {
            if (SophonViewRegistry.INSTANCE.getViewMap() == null) {
                // Created lazily on the first keyed view; a repeated userId overwrites the earlier
                // surface stored under that key.
                SophonViewRegistry.INSTANCE.setViewMap(new LinkedHashMap<String, SophonSurfaceView>());
            }
            Map<String, SophonSurfaceView> viewMap = SophonViewRegistry.INSTANCE.getViewMap();
            if (viewMap != null) {
                viewMap.put(userId, platformView.getView());
            }
        } else {
            SophonViewRegistry.INSTANCE.setCurrentView(platformView.getView());
        }
        return platformView;

    }
}
