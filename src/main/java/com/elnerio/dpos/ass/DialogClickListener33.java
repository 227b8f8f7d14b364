package com.elnerio.dpos.ass;

import android.content.DialogInterface;

/**
 * Each factory call returns a new listener bound to the given activity, which it keeps referencing
 * while the listener lives.
 */
final class DialogClickListener33 implements DialogInterface.OnClickListener {
  private final MainActivity activity;

  private DialogClickListener33(MainActivity activity) {
    this.activity = activity;
  }

  private static DialogInterface.OnClickListener get(MainActivity activity) {
    return new DialogClickListener33(activity);
  }

  public static DialogInterface.OnClickListener lambdaFactory$(MainActivity activity) {
    return new DialogClickListener33(activity);
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    activity.handleDialogClick33(dialog, which);
  }
}
