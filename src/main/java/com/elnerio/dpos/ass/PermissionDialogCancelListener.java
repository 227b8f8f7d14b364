/*
 * Forwards a dialog's button clicks to a static handler. With no state to keep, get returns one
 * instance created with the class, and a click hands the dialog and the button index to
 * MainActivity.handlePermissionDialogCancel.
 */
package com.elnerio.dpos.ass;

import android.content.DialogInterface;

final class PermissionDialogCancelListener implements DialogInterface.OnClickListener {
  private static final PermissionDialogCancelListener instance = new PermissionDialogCancelListener();

  private PermissionDialogCancelListener() {
  }

  public static DialogInterface.OnClickListener get() {
    return instance;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    MainActivity.handlePermissionDialogCancel(dialog, which);
  }
}
