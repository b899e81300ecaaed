/*
 * Keeps process-wide state for RTC views: one unkeyed current surface and a map of surfaces keyed
 * by user id. Both fields are static, so the INSTANCE accessors and direct field access reach the
 * same values.
 */
package app.magic.rtc.view;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import org.webrtc.sdk.SophonSurfaceView;

public final class SophonViewRegistry {
    @NotNull
    public static final SophonViewRegistry INSTANCE = new SophonViewRegistry();

    /**
     * Null when no unkeyed view exists or after that view is disposed.
     */
    @Nullable
    public static SophonSurfaceView currentView;
    /**
     * Stays null until the factory first receives a non-empty userId.
     */
    @Nullable
    public static Map<String, SophonSurfaceView> viewMap;

    @Nullable
    public final SophonSurfaceView getCurrentView() {
        return currentView;
    }

    @Nullable
    public final Map<String, SophonSurfaceView> getViewMap() {
        return viewMap;
    }

    public final void setCurrentView(@Nullable SophonSurfaceView value) {
        currentView = value;
    }

    public final void setViewMap(@Nullable Map<String, SophonSurfaceView> value) {
        viewMap = value;
    }
}
