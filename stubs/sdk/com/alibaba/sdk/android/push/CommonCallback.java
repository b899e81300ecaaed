// Stand-in for the push SDK: the callback that an asynchronous SDK call answers through.
package com.alibaba.sdk.android.push;

public interface CommonCallback {
    void onSuccess(String response);

    void onFailed(String errorCode, String errorMessage);
}
