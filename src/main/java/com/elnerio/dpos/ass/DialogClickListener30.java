package com.elnerio.dpos.ass;

import android.content.DialogInterface;

/**
 * Each factory call returns a new listener bound to the given activity, which it keeps referencing
 * while the listener lives.
 */
final class DialogClickListener30 implements DialogInterface.OnClickListener {
  private final MainActivity activity;

  private DialogClickListener30(MainActivity activity) {
    this.activity = activity;
  }

  private static DialogInterface.OnClickListener get(MainActivity activity) {
    return new DialogClickListener30(activity);
  }

  public static DialogInterface.OnClickListener lambdaFactory$(MainActivity activity) {
    return new DialogClickListener30(activity);
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    activity.handleDialogClick30(dialog, which);
  }
}
