/*
 * Forwards each bridge call to MainActivity.handlePay and passes the raw data string and reply
 * callback unchanged.
 */
package com.elnerio.dpos.ass;

import com.github.lzyzsd.jsbridge.BridgeHandler;
import com.github.lzyzsd.jsbridge.CallBackFunction;

final class PayHandler implements BridgeHandler {
  private final MainActivity activity;

  private PayHandler(MainActivity activity) {
    this.activity = activity;
  }

  /**
   * Each call builds a fresh instance around the given activity.
   */
  public static BridgeHandler get(MainActivity activity) {
    return new PayHandler(activity);
  }

  @Override
  public void handler(String data, CallBackFunction function) {
    activity.handlePay(data, function);
  }
}
