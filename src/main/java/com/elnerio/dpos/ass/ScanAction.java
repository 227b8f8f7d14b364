package com.elnerio.dpos.ass;

import rx.functions.Action1;

final class ScanAction implements Action1 {
  private final MainActivity activity;

  private ScanAction(MainActivity activity) {
    this.activity = activity;
  }

  private static Action1 get(MainActivity activity) {
    return new ScanAction(activity);
  }

  public static Action1 lambdaFactory$(MainActivity activity) {
    return new ScanAction(activity);
  }

  /**
   * A non-Boolean emitted item makes this cast throw ClassCastException before the activity sees
   * it.
   */
  @Override
  public void call(Object aBoolean) {
    activity.handleScanAction((Boolean) aBoolean);
  }
}
