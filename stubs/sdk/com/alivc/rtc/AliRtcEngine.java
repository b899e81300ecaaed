// Stand-in for the RTC SDK's engine. There is no media and no RTC server here: the engine keeps
// what the app's calls set, answers a join through the listener set on it, and takes what the
// server would report through getServerNotify() / getRtcEngineEventListener().
package com.alivc.rtc;

import android.content.Context;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AliRtcEngine {
    private static AliRtcEngine instance;
    public static int h5CompatibleMode;

    private AliRtcEngineEventListener listener;
    private AliRtcEngineNotify notify;
    private final Map<String, AliRtcRemoteUserInfo> users = new LinkedHashMap<>();

    // What the calls set, kept for anyone who looks (the tests do).
    public AliRtcAuthInfo authInfo;
    public String userName;
    public boolean destroyed;
    public boolean publishVideo;
    public boolean micMuted;
    public boolean beautyEnabled;
    public AliRtcBeautyConfig beautyConfig;
    public boolean autoFocusFace;
    public boolean frontCamera = true;
    public AliRtcVideoEncoderConfiguration encoderConfig;
    public AliRtcVideoCanvas localCanvas;
    public boolean previewing;
    public boolean subscribeAllAudio = true;
    public boolean subscribeAllVideo = true;
    public final Set<String> audioSubscriptions = new HashSet<>();
    public final Map<String, AliRtcVideoTrack> videoSubscriptions = new HashMap<>();

    public static AliRtcEngine getInstance(Context context) {
        if (instance == null) {
            instance = new AliRtcEngine();
        }
        return instance;
    }

    public static void setH5CompatibleMode(int mode) {
        h5CompatibleMode = mode;
    }

    public void destroy() {
        instance = null;
        destroyed = true;
    }

    public void setRtcEngineEventListener(AliRtcEngineEventListener listener) {
        this.listener = listener;
    }

    public void setRtcEngineNotify(AliRtcEngineNotify notify) {
        this.notify = notify;
    }

    public AliRtcEngineEventListener getRtcEngineEventListener() {
        return listener;
    }

    /** Where the RTC server's reports enter: the engine keeps its user list, then tells the app. */
    public AliRtcEngineNotify getServerNotify() {
        return new AliRtcEngineNotify() {
            @Override public void onBye(int reason) {
                authInfo = null;
                users.clear();
                notify.onBye(reason);
            }

            @Override public void onRemoteUserOnLineNotify(String userId, int elapsed) {
                users.put(userId, new AliRtcRemoteUserInfo());
                notify.onRemoteUserOnLineNotify(userId, elapsed);
            }

            @Override public void onRemoteUserOffLineNotify(String userId, AliRtcUserOfflineReason reason) {
                users.remove(userId);
                notify.onRemoteUserOffLineNotify(userId, reason);
            }

            @Override public void onRemoteTrackAvailableNotify(String userId, AliRtcAudioTrack audio, AliRtcVideoTrack video) {
                notify.onRemoteTrackAvailableNotify(userId, audio, video);
            }

            @Override public void onFirstRemoteVideoFrameDrawn(String userId, AliRtcVideoTrack track, int w, int h, int elapsed) {
                notify.onFirstRemoteVideoFrameDrawn(userId, track, w, h, elapsed);
            }
        };
    }

    /** A join needs a channel and a user; the result (0 = joined) goes to the listener. */
    public void joinChannel(AliRtcAuthInfo authInfo, String userName) {
        boolean ok = authInfo.channelId != null && !authInfo.channelId.isEmpty()
                && authInfo.userId != null && !authInfo.userId.isEmpty();
        if (ok) {
            this.authInfo = authInfo;
            this.userName = userName;
        }
        if (listener != null) {
            // This stub calls the listener at once, on the caller's thread, with an elapsed time
            // of 0; the real engine reports a join only after reaching its server.
            listener.onJoinChannelResult(ok ? 0 : -1, authInfo.channelId, 0);
        }
    }

    public void leaveChannel() {
        authInfo = null;
        users.clear();
    }

    public boolean isInCall() {
        return authInfo != null;
    }

    public void publishLocalVideoStream(boolean enable) {
        publishVideo = enable;
    }

    public void muteLocalMic(boolean mute, AliRtcMuteLocalAudioMode mode) {
        micMuted = mute;
    }

    public void setBeautyEffect(boolean enable, AliRtcBeautyConfig config) {
        beautyEnabled = enable;
        beautyConfig = config;
    }

    public void setCameraAutoFocusFaceModeEnabled(boolean enable) {
        autoFocusFace = enable;
    }

    public void switchCamera() {
        frontCamera = !frontCamera;
    }

    public void setVideoEncoderConfiguration(AliRtcVideoEncoderConfiguration config) {
        encoderConfig = config;
    }

    public void setLocalViewConfig(AliRtcVideoCanvas canvas, AliRtcVideoTrack track) {
        localCanvas = canvas;
    }

    public void startPreview() {
        previewing = true;
    }

    public void stopPreview() {
        previewing = false;
    }

    public void setDefaultSubscribeAllRemoteAudioStreams(boolean sub) {
        subscribeAllAudio = sub;
    }

    public void setDefaultSubscribeAllRemoteVideoStreams(boolean sub) {
        subscribeAllVideo = sub;
    }

    public void subscribeRemoteAudioStream(String userId, boolean sub) {
        if (sub) audioSubscriptions.add(userId); else audioSubscriptions.remove(userId);
    }

    public void subscribeRemoteVideoStream(String userId, AliRtcVideoTrack track, boolean sub) {
        if (sub) videoSubscriptions.put(userId, track); else videoSubscriptions.remove(userId);
    }

    public List<String> getOnlineRemoteUsers() {
        return new ArrayList<>(users.keySet());
    }

    public AliRtcRemoteUserInfo getUserInfo(String userId) {
        return users.get(userId);
    }

    public void setRemoteViewConfig(AliRtcVideoCanvas canvas, String userId, AliRtcVideoTrack track) {
        AliRtcRemoteUserInfo info = users.get(userId);
        if (info == null) return;
        if (track == AliRtcVideoTrack.AliRtcVideoTrackScreen) info.screenCanvas = canvas; else info.cameraCanvas = canvas;
    }

    public static class AliRtcRemoteUserInfo {
        public AliRtcVideoCanvas cameraCanvas;
        public AliRtcVideoCanvas screenCanvas;
    }

    public static class AliRtcVideoCanvas {
        public SurfaceView view;
        public AliRtcRenderMode renderMode;
    }

    public static class AliRtcBeautyConfig {
        public float whiteningLevel;
        public float smoothnessLevel;
    }

    public static class AliRtcVideoEncoderConfiguration {
        public AliRtcVideoDimensions dimensions;
    }

    public static class AliRtcVideoDimensions {
        public int width;
        public int height;

        public AliRtcVideoDimensions(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public enum AliRtcRenderMode { AliRtcRenderModeAuto }

    public enum AliRtcMuteLocalAudioMode { AliRtcMuteAudioModeDefault }

    public enum AliRtcConnectionStatus {}

    public enum AliRtcConnectionStatusChangeReason {}

    public enum AliRtcVideoTrack {
        AliRtcVideoTrackNo(0), AliRtcVideoTrackCamera(1), AliRtcVideoTrackScreen(2), AliRtcVideoTrackBoth(3);

        public final int value;

        AliRtcVideoTrack(int value) {
            this.value = value;
        }

        public static AliRtcVideoTrack getAliRtcVideoTrack(int value) {
            for (AliRtcVideoTrack t : values()) {
                if (t.value == value) return t;
            }
            return AliRtcVideoTrackNo;
        }
    }

    public enum AliRtcAudioTrack {
        AliRtcAudioTrackNo(0), AliRtcAudioTrackMic(1);

        public final int value;

        AliRtcAudioTrack(int value) {
            this.value = value;
        }
    }

    public enum AliRtcNetworkQuality {
        AliRtcNetworkGood(0), AliRtcNetworkPoor(1), AliRtcNetworkDisconnected(2);

        public final int value;

        AliRtcNetworkQuality(int value) {
            this.value = value;
        }
    }

    public enum AliRtcUserOfflineReason {
        AliRtcUserOfflineQuit(0), AliRtcUserOfflineDropped(1);

        public final int value;

        AliRtcUserOfflineReason(int value) {
            this.value = value;
        }
    }
}
