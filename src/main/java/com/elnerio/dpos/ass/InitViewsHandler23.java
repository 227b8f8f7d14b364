package com.elnerio.dpos.ass;

import com.github.lzyzsd.jsbridge.BridgeHandler;
import com.github.lzyzsd.jsbridge.CallBackFunction;

/**
 * Each factory call wraps the given activity in a new handler; bridge data and reply callback pass
 * through unchanged.
 */
final class InitViewsHandler23 implements BridgeHandler {
  private final MainActivity activity;

  private InitViewsHandler23(MainActivity activity) {
    this.activity = activity;
  }

  private static BridgeHandler get(MainActivity activity) {
    return new InitViewsHandler23(activity);
  }

  public static BridgeHandler lambdaFactory$(MainActivity activity) {
    return new InitViewsHandler23(activity);
  }

  @Override
  public void handler(String data, CallBackFunction function) {
    activity.handleInitViews23(data, function);
  }
}
