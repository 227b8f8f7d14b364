package com.elnerio.dpos.ass;

import android.content.DialogInterface;

final class DialogClickListener32 implements DialogInterface.OnClickListener {
  /**
   * One shared instance is enough because it holds no state and clicks go to a static method.
   */
  private static final DialogClickListener32 instance = new DialogClickListener32();

  private DialogClickListener32() {
  }

  public static DialogInterface.OnClickListener lambdaFactory$() {
    return instance;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    MainActivity.handleDialogClick32(dialog, which);
  }
}
