/*
 * Forwards a dialog's button clicks to one MainActivity. get builds a new instance tied to the
 * given activity on every call, and a click hands the dialog and the button index to that
 * activity's handleOpenSettings.
 */
package com.elnerio.dpos.ass;

import android.content.DialogInterface;

final class OpenSettingsListener implements DialogInterface.OnClickListener {
  private final MainActivity activity;

  private OpenSettingsListener(MainActivity activity) {
    this.activity = activity;
  }

  public static DialogInterface.OnClickListener get(MainActivity activity) {
    return new OpenSettingsListener(activity);
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    activity.handleOpenSettings(dialog, which);
  }
}
