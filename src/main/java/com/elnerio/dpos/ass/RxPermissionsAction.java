package com.elnerio.dpos.ass;

import rx.functions.Action1;

/**
 * The emitted item must be a Boolean, or the cast in call throws ClassCastException before
 * reaching the activity.
 */
final class RxPermissionsAction implements Action1 {
  private final MainActivity activity;

  private RxPermissionsAction(MainActivity activity) {
    this.activity = activity;
  }

  private static Action1 get(MainActivity activity) {
    return new RxPermissionsAction(activity);
  }

  public static Action1 lambdaFactory$(MainActivity activity) {
    return new RxPermissionsAction(activity);
  }

  @Override
  public void call(Object aBoolean) {
    activity.handleRxPermissions((Boolean) aBoolean);
  }
}
