// Stand-in for the RTC SDK's join credentials: the fields the app fills before joinChannel.
package com.alivc.rtc;

public class AliRtcAuthInfo {
    public String appId;
    public String nonce;
    public String[] gslb;
    public int timestamp;
    public String token;
    public String channelId;
    public String userId;
}
