/*
 * Final subclass that passes its constructor arguments and every call to disableNFC, nfcReadCard
 * and openNFC unchanged to NfcTaskImpl. Declaring the class final stops any further subclass from
 * changing that behaviour.
 */
package com.rennemex.jfpalpay_v2_dl.nfctask;

import android.content.Context;
import android.content.Intent;

import com.rennemex.jfpalpay_v2_dl.bean.DLBean;
import com.jfpaldl.contract.DLContract;

public final class NfcSDKTask extends NfcTaskImpl {
    public NfcSDKTask(Context context, DLBean dl){
        super(context,dl);
    }

    @Override
    public void disableNFC(Context context){
        super.disableNFC(context);
    }

    @Override
    public void nfcReadCard(Intent intent,String money,String pubkey,String cashpaycmd,final DLContract.NFCTaskImpl.NfcListener listener){
        super.nfcReadCard(intent,money,pubkey,cashpaycmd,listener);
    }

    @Override
    public int openNFC(Context context){
        return super.openNFC(context);
    }
}
