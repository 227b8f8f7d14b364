package com.github.lzyzsd.jsbridge;

/** Stand-in for JsBridge (not on Maven Central): answers the page's call. */
public interface CallBackFunction {
    void onCallBack(String data);
}
