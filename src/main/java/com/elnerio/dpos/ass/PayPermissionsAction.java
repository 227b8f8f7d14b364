/*
 * Passes the Boolean from the pay permission request to MainActivity.handlePayPermissions, which
 * starts the payment screen or answers the saved callback with a refusal.
 */
package com.elnerio.dpos.ass;

import rx.functions.Action1;

final class PayPermissionsAction implements Action1<Boolean> {
  private final MainActivity activity;

  private PayPermissionsAction(MainActivity activity) {
    this.activity = activity;
  }

  public static Action1<Boolean> get(MainActivity activity) {
    return new PayPermissionsAction(activity);
  }

  @Override
  public void call(Boolean granted) {
    activity.handlePayPermissions(granted);
  }
}
