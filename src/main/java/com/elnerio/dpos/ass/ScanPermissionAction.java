/*
 * Passes the camera permission outcome to MainActivity.handleScanPermission, which launches a
 * scanner app for result or answers the saved scan callback with an error.
 */
package com.elnerio.dpos.ass;

import rx.functions.Action1;

final class ScanPermissionAction implements Action1<Boolean> {
  private final MainActivity activity;

  private ScanPermissionAction(MainActivity activity) {
    this.activity = activity;
  }

  public static Action1<Boolean> get(MainActivity activity) {
    return new ScanPermissionAction(activity);
  }

  @Override
  public void call(Boolean granted) {
    activity.handleScanPermission(granted);
  }
}
