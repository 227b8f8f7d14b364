package com.jfpaldl.standin;

import android.content.Context;

import com.jfpaldl.contract.DLContract;

/**
 * Stand-in for a card reader plug-in with a PIN pad: the card's PIN comes from the reader as a
 * PIN block.
 */
public class StandInPinPadReader extends StandInCardReader {
    public StandInPinPadReader(Context context, String model,
                               DLContract.SwipeTaskImpl.SwipeCardTaskCallback callback) {
        super(context, model, callback);
    }

    @Override
    public boolean isHasKeyBoard() {
        return true;
    }
}
