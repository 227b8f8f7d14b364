/*
 * Final subclass whose overrides pass each call unchanged to LoadResTaskImpl, so subclasses cannot
 * override getDevices or getNfcDevice.
 */
package com.rennemex.jfpalpay_v2_dl.loadrestask;

import android.content.Context;

import com.rennemex.jfpalpay_v2_dl.bean.DLBean;

import java.util.List;

public final class LoadSDKResTask extends LoadResTaskImpl {
    @Override
    public final List<DLBean> getDevices() {
        return super.getDevices();
    }

    @Override
    public final DLBean getNfcDevice() {
        return super.getNfcDevice();
    }


    @Override
    public void loadResFile(Context context, LoadResListener listener) {
        super.loadResFile(context,listener);
    }
}
