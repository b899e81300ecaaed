/*
 * Drives the RTC plugin over the method channel "com.galnetra.magic/rtc" and checks its effects on
 * the AliRtcEngine instance, whose fields show what each call set. Everything the plugin sends
 * back on "com.galnetra.magic/rtc_recall" is recorded. call requires every reply to be available
 * at once. events() idles the main looper and then lists the recorded calls as "method arguments"
 * strings, so their order and their argument maps can be compared as text. Engine callbacks are
 * fired by hand through the listener and notify objects that the plugin registered on the engine.
 */
package app.magic.rtc.config;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import com.alivc.rtc.AliRtcEngine;
import com.alivc.rtc.AliRtcEngine.*;
import com.alivc.rtc.AliRtcEngineEventListener;
import com.alivc.rtc.AliRtcEngineNotify;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugins.GeneratedPluginRegistrant;
import app.magic.rtc.view.SophonViewRegistry;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RtcPluginTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private FlutterEngine engine;
  private List<MethodCall> events;

  @Before
  public void setUp() {
    engine = new FlutterEngine(app);
    GeneratedPluginRegistrant.registerWith(engine);
    // Runs anything the plugins posted during registration before recording starts, so setup work
    // does not show up as events.
    shadowOf(Looper.getMainLooper()).idle();
    events = engine.getDartExecutor().recordCalls("com.galnetra.magic/rtc_recall", null);
  }

  private Object call(String method, Object args) {
    DartExecutor.Reply r = engine.getDartExecutor().call("com.galnetra.magic/rtc", method, args);
    // await(0) fails the test, naming the method, if the reply is not already there.
    assertTrue(method, r.await(0));
    return r.value;
  }

  private AliRtcEngine createEngine() {
    call("createEngine", null);
    // Returns the instance that the tests then inspect.
    return AliRtcEngine.getInstance(app);
  }

  private List<String> events() {
    shadowOf(Looper.getMainLooper()).idle();
    return events.stream().map(c -> c.method + " " + c.arguments).collect(Collectors.toList());
  }

  @Test
  public void callsReachTheEngine() throws Exception {
    AliRtcEngine e = createEngine();
    // createEngine leaves h5CompatibleMode set to 1.
    assertEquals(1, AliRtcEngine.h5CompatibleMode);
    call("joinChannel", Map.of("appid", "a", "token", "t", "conferenceId", "room", "userId", "me",
        "userName", "Me", "timestamp", 5, "gslb", "g", "nonce", "n"));
    assertEquals("room", e.authInfo.channelId);
    assertEquals(5, e.authInfo.timestamp);
    // The single gslb string arrives as a one-element array.
    assertArrayEquals(new String[] {"g"}, e.authInfo.gslb);
    assertEquals(true, call("isInCall", null));
    call("publishLocalVideoStream", Map.of());
    assertTrue(e.publishVideo);
    call("muteLocalMic", Map.of("mute", true));
    assertTrue(e.micMuted);
    call("setBeautyEffect", Map.of("effectEnable", true, "whiteningLevel", 0.5, "smoothnessLevel", 0.25));
    assertTrue(e.beautyEnabled);
    assertEquals(0.25f, e.beautyConfig.smoothnessLevel, 0);
    call("setCameraAutoFocusFaceModeEnabled", Map.of("enable", true));
    assertTrue(e.autoFocusFace);
    boolean front = e.frontCamera;
    call("switchCamera", null);
    assertNotEquals(front, e.frontCamera);
    call("startLocalPreview", null);
    assertTrue(e.previewing);
    // After startLocalPreview, the encoder's height is 768.
    assertEquals(768, e.encoderConfig.dimensions.height);
    call("stopLocalPreview", null);
    assertFalse(e.previewing);
    call("subscribeRemoteUser", Map.of("userId", "u7"));
    // Subscribing to one user turns off subscribe-all for both audio and video. It also adds u7 to
    // the audio set and maps u7 to the camera track for video.
    assertFalse(e.subscribeAllAudio || e.subscribeAllVideo);
    assertTrue(e.audioSubscriptions.contains("u7"));
    assertEquals(AliRtcVideoTrack.AliRtcVideoTrackCamera, e.videoSubscriptions.get("u7"));
    // The server reporting u7 online is what makes onlineRemoteUsers list that user.
    e.getServerNotify().onRemoteUserOnLineNotify("u7", 0);
    assertTrue(((List<?>) call("onlineRemoteUsers", null)).contains("u7"));
    call("startRemotePreview", Map.of("userId", "u7"));
    call("leaveChannel", null);
    assertEquals(false, call("isInCall", null));
    call("releaseEngine", null);
    // destroyed may only become true later, so the test polls up to 200 times at 10 ms intervals,
    // about two seconds.
    for (int i = 0; i < 200 && !e.destroyed; i++) Thread.sleep(10);
    assertTrue(e.destroyed);
  }

  @Test
  public void engineLivesUntilReleasedOrDetached() throws Exception {
    // Ten release-then-create rounds, 20 ms apart, check that a release never leaves the plugin
    // without an engine: isInCall still answers after each create.
    for (int i = 0; i < 10; i++) {
      call("releaseEngine", null);
      call("createEngine", null);
      Thread.sleep(20);
      assertNotNull("round " + i, call("isInCall", null));
    }
    AliRtcEngine e = AliRtcEngine.getInstance(app);
    // Destroying the Flutter engine destroys the RTC engine without any releaseEngine call.
    engine.destroy();
    assertTrue(e.destroyed);
  }

  @Test
  public void engineEventsReachDart() {
    AliRtcEngine e = createEngine();
    call("joinChannel", Map.of("conferenceId", "room", "userId", "me"));
    // An empty conferenceId produces joinChannelFailed with an empty channel.
    call("joinChannel", Map.of("conferenceId", "", "userId", "me"));
    AliRtcEngineEventListener server = e.getRtcEngineEventListener();
    server.onNetworkQualityChanged("u1", AliRtcNetworkQuality.AliRtcNetworkGood, AliRtcNetworkQuality.AliRtcNetworkPoor);
    server.onConnectionLost();
    server.onConnectionRecovery();
    AliRtcEngineNotify notify = e.getServerNotify();
    notify.onRemoteUserOnLineNotify("u1", 0);
    notify.onRemoteTrackAvailableNotify("u1", AliRtcAudioTrack.AliRtcAudioTrackMic, AliRtcVideoTrack.AliRtcVideoTrackCamera);
    notify.onRemoteTrackAvailableNotify("u1", AliRtcAudioTrack.AliRtcAudioTrackNo, AliRtcVideoTrack.AliRtcVideoTrackBoth);
    notify.onFirstRemoteVideoFrameDrawn("u1", AliRtcVideoTrack.AliRtcVideoTrackCamera, 640, 480, 0);
    notify.onRemoteUserOffLineNotify("u1", AliRtcUserOfflineReason.AliRtcUserOfflineDropped);
    notify.onBye(2);
    // Enums reach Dart as ints. Network Good and Poor become upQuality 0 and downQuality 1, Mic
    // and Camera are 1, No is 0, Both is 3, and Dropped is 1. Connection-lost and
    // connection-recovery events carry no arguments.
    assertEquals(List.of("joinChannelSuccess {channel=room}", "joinChannelFailed {channel=}",
        "networkQualityChange {userId=u1, upQuality=0, downQuality=1}",
        "onConnectionLost null", "onConnectionRecovery null",
        "remoteUserOnline {userId=u1, videoTrack=1, audioTrack=1}",
        "remoteUserTrackChange {userId=u1, videoTrack=3, audioTrack=0}",
        "onFirstRemoteFrameDrawn {userId=u1}", "remoteUserOffline {userId=u1, offLineReason=1}",
        "bye {reason=2}"), events());
  }

  @Test
  public void phoneCallStateReachesDart() {
    TelephonyManager tm = app.getSystemService(TelephonyManager.class);
    shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
    shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
    shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
    // RINGING and OFFHOOK are sent with their TelephonyManager values 1 and 2. IDLE, which is 0 in
    // TelephonyManager, is sent as 3.
    assertEquals(List.of("telephoneCall {callState=1}", "telephoneCall {callState=2}",
        "telephoneCall {callState=3}"), events());
  }

  @Test
  public void surfaceViewsFeedLocalAndRemotePreview() {
    AliRtcEngine e = createEngine();
    // View id 1 with no params becomes the local preview view. Passing a userId in params makes
    // view id 2 that remote user's view.
    PlatformView localView = engine.getPlatformViewRegistry().createView(app, "rtc_surface_view", 1, null);
    PlatformView remoteView = engine.getPlatformViewRegistry()
        .createView(app, "rtc_surface_view", 2, Map.of("userId", "u9"));
    View local = localView.getView();
    View remote = remoteView.getView();
    call("startLocalPreview", null);
    assertSame(local, e.localCanvas.view);
    e.getServerNotify().onRemoteUserOnLineNotify("u9", 0);
    // videoTrack 3 puts the same remote view on both the camera canvas and the screen canvas, once
    // the main looper has run.
    call("startRemotePreview", Map.of("userId", "u9", "videoTrack", 3));
    shadowOf(Looper.getMainLooper()).idle();
    assertSame(remote, e.getUserInfo("u9").cameraCanvas.view);
    assertSame(remote, e.getUserInfo("u9").screenCanvas.view);
    localView.dispose();
    remoteView.dispose();
    // Disposing both views clears the registry's current view and removes the remote view from its
    // map.
    assertNull(SophonViewRegistry.INSTANCE.getCurrentView());
    assertFalse(SophonViewRegistry.INSTANCE.getViewMap().containsValue(remote));
  }
}
