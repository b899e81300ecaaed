// Stand-in for the share SDK: an image to share, as bytes (given, or read from a resource).
package com.umeng.socialize.media;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

public class UMImage {
    public final byte[] bytes;

    public UMImage(Context context, byte[] bytes) {
        this.bytes = bytes;
    }

    public UMImage(Context context, int resId) {
        try (InputStream in = context.getResources().openRawResource(resId)) {
            bytes = in.readAllBytes();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
