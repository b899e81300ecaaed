package app.magic.rtc.view;

import android.content.Context;

import io.flutter.plugin.platform.PlatformView;

import org.jetbrains.annotations.NotNull;

import org.webrtc.sdk.SophonSurfaceView;

/**
 * Wraps one SophonSurfaceView per platform view instance.
 */
public final class SophonPlatformView implements PlatformView {
    @NotNull
    public final SophonSurfaceView surfaceView;

    /**
     * The surface is built once here, so every getView call returns that same instance.
     */
    public SophonPlatformView(@NotNull Context context) {
        this.surfaceView = new SophonSurfaceView(context);
    }

    @Override
    @NotNull
    public final SophonSurfaceView getView() {
        return this.surfaceView;
    }

    @Override
    public void dispose() {

    }

}
