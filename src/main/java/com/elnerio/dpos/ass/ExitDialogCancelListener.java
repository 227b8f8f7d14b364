/*
 * Forwards a dialog's button clicks to a static handler. It keeps no state, so get returns the one
 * shared instance, and each click passes the dialog and button index to
 * MainActivity.handleExitDialogCancel.
 */
package com.elnerio.dpos.ass;

import android.content.DialogInterface;

final class ExitDialogCancelListener implements DialogInterface.OnClickListener {
  private static final ExitDialogCancelListener instance = new ExitDialogCancelListener();

  private ExitDialogCancelListener() {
  }

  public static DialogInterface.OnClickListener get() {
    return instance;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    MainActivity.handleExitDialogCancel(dialog, which);
  }
}
