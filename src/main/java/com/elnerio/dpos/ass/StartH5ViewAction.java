package com.elnerio.dpos.ass;

import rx.functions.Action1;

/**
 * The emitted item must be a Boolean, or the cast in call throws ClassCastException before
 * reaching the activity.
 */
final class StartH5ViewAction implements Action1 {
  private final MainActivity activity;

  private StartH5ViewAction(MainActivity activity) {
    this.activity = activity;
  }

  private static Action1 get(MainActivity activity) {
    return new StartH5ViewAction(activity);
  }

  public static Action1 lambdaFactory$(MainActivity activity) {
    return new StartH5ViewAction(activity);
  }

  @Override
  public void call(Object aBoolean) {
    activity.handleStartH5View((Boolean) aBoolean);
  }
}
