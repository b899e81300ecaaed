/*
 * Wraps one SophonSurfaceView as a Flutter platform view, creating the surface from the given
 * context and returning it from getView. On dispose it removes that surface from the shared
 * registry, whether it was stored as the current view or under a user id.
 */
package app.magic.rtc.view;

import android.content.Context;

import io.flutter.plugin.platform.PlatformView;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

import org.webrtc.sdk.SophonSurfaceView;

public final class SophonPlatformView implements PlatformView {
    @NotNull
    public final SophonSurfaceView surfaceView;

    public SophonPlatformView(@NotNull Context context) {
        this.surfaceView = new SophonSurfaceView(context);
    }

    @Override
    @NotNull
    public final SophonSurfaceView getView() {
        return this.surfaceView;
    }

    /**
     * Drops this surface from the registry, so neither it nor its context outlives the view.
     */
    @Override
    public void dispose() {
        // Compared by reference, so a newer surface already set as current is left in place.
        if (SophonViewRegistry.INSTANCE.getCurrentView() == surfaceView) {
            SophonViewRegistry.INSTANCE.setCurrentView(null);
        }
        Map<String, SophonSurfaceView> viewMap = SophonViewRegistry.INSTANCE.getViewMap();
        if (viewMap != null) {
            // Removes one entry whose value is this surface, whatever its user id key; the map
            // stays null until the factory first stores a keyed view.
            viewMap.values().remove(surfaceView);
        }
    }

}
