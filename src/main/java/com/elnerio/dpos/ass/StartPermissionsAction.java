/*
 * Passes the outcome of the permissions requested in onCreate to
 * MainActivity.handleStartPermissions, which loads the page and, on refusal, shows a dialog
 * leading to settings.
 */
package com.elnerio.dpos.ass;

import rx.functions.Action1;

final class StartPermissionsAction implements Action1<Boolean> {
  private final MainActivity activity;

  private StartPermissionsAction(MainActivity activity) {
    this.activity = activity;
  }

  public static Action1<Boolean> get(MainActivity activity) {
    return new StartPermissionsAction(activity);
  }

  @Override
  public void call(Boolean granted) {
    activity.handleStartPermissions(granted);
  }
}
