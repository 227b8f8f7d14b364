package com.github.lzyzsd.jsbridge;

/** Stand-in for JsBridge (not on Maven Central): a Java handler the page calls by name. */
public interface BridgeHandler {
    void handler(String data, CallBackFunction function);
}
