package com.elnerio.dpos.ass;

import android.content.DialogInterface;

final class DialogClickListener29 implements DialogInterface.OnClickListener {
  /**
   * One shared instance is enough because it holds no state and clicks go to a static method.
   */
  private static final DialogClickListener29 instance = new DialogClickListener29();

  private DialogClickListener29() {
  }

  public static DialogInterface.OnClickListener lambdaFactory$() {
    return instance;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    MainActivity.handleDialogClick29(dialog, which);
  }
}
