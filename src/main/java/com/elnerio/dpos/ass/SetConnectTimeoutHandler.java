/*
 * Forwards bridge calls to MainActivity.handleSetConnectTimeout and passes the raw data string on
 * without reading it.
 */
package com.elnerio.dpos.ass;

import com.github.lzyzsd.jsbridge.BridgeHandler;
import com.github.lzyzsd.jsbridge.CallBackFunction;

final class SetConnectTimeoutHandler implements BridgeHandler {
  private final MainActivity activity;

  private SetConnectTimeoutHandler(MainActivity activity) {
    this.activity = activity;
  }

  /**
   * The private constructor leaves this factory as the only entry point, and each call makes a new
   * instance.
   */
  public static BridgeHandler get(MainActivity activity) {
    return new SetConnectTimeoutHandler(activity);
  }

  @Override
  public void handler(String data, CallBackFunction function) {
    activity.handleSetConnectTimeout(data, function);
  }
}
