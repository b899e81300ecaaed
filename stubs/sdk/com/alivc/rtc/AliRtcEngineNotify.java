// Stand-in for the RTC SDK's remote-user notify: no-op methods that the app overrides.
package com.alivc.rtc;

public abstract class AliRtcEngineNotify {
    public void onBye(int reason) {}

    public void onRemoteUserOnLineNotify(String userId, int elapsed) {}

    public void onRemoteUserOffLineNotify(String userId, AliRtcEngine.AliRtcUserOfflineReason reason) {}

    public void onRemoteTrackAvailableNotify(String userId, AliRtcEngine.AliRtcAudioTrack audioTrack,
                                             AliRtcEngine.AliRtcVideoTrack videoTrack) {}

    public void onFirstRemoteVideoFrameDrawn(String userId, AliRtcEngine.AliRtcVideoTrack track,
                                             int width, int height, int elapsed) {}
}
