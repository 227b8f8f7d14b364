/*
 * Wraps an NFC card-reading plugin, loaded at runtime, behind open, read and disable calls. The
 * constructor starts a thread that loads the plugin class through loadJar and stores it in
 * callback. Until that finishes, callback is null and each call falls back: disableNFC does
 * nothing, nfcReadCard starts no trade and openNFC returns -1.
 */
package com.rennemex.jfpalpay_v2_dl.nfctask;

import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.rennemex.jfpalpay_v2_dl.core.PluginTaskBase;
import com.rennemex.jfpalpay_v2_dl.bean.DLBean;
import com.jfpaldl.contract.DLContract;

public class NfcTaskImpl extends PluginTaskBase {
    /**
     * Volatile because the loader thread writes it while other threads read it.
     */
    private volatile DLContract.NFCTaskImpl.NfcTaskCallback callback=null;
    private boolean isComplete=false;
    /**
     * Records that the NFC settings screen has already been opened once for this instance.
     */
    private boolean isJumpedNFC=false;


    public NfcTaskImpl(final Context context, final DLBean dl){
        //### 初始化加载NFC的SDK
        init(context, dl);
    }

    private final void init(final Context context,final DLBean dl){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    callback=loadJar(context,dl.getFileName(),dl.getClassName(), DLContract.NFCTaskImpl.NfcTaskCallback.class,false,null);
                    if(callback==null){
                        new Error("NFC对象构建失败.");
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }).start();
    }


    public void disableNFC(Context context){
        if(callback!=null){
            callback.disableNFC(context);
        }
    }

    /**
     * Acts only on tech-discovered intents while isComplete is false. The trade runs on a new
     * thread, so results reach the caller only through the listener handed to the plugin.
     */
    public void nfcReadCard(final Intent intent,final String money,final String pubkey,final String cashpaycmd,final DLContract.NFCTaskImpl.NfcListener listener) {
        if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())&&isComplete==false) {

            try {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        //### 金额
                        String paddedAmount = convertMoneyTo12(money);

                        //### 只处理nfc内容
                        Tag tagFromIntent = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

                        if (tagFromIntent != null) {

                            //### 触发NFC读取卡信息
                            if(callback==null)
                                return ;
                            Log.e("nfcReadCard", "start");
                            callback.reset();
                            callback.nfcTrade(tagFromIntent, paddedAmount, pubkey, cashpaycmd,listener);
                            return;
                        }
                    }
                }).start();
            }catch(Exception e){
                e.printStackTrace();
            }

        }
        return ;
    }

    /**
     * Left-pads with zeros to 12 characters, so "100" becomes "000000000100"; longer strings are
     * returned unchanged.
     */
    private final String convertMoneyTo12(String money){
        String result=money;
        for(int i=result.length();i<12;i++){
            result="0"+result;
        }
        return result;
    }

    /**
     * Returns -1 when the plugin is still unloaded after a 200 ms wait, when it reports no NFC
     * support, or when a call throws. Returns 0 for any openNfc code other than 1, and also the
     * first time openNfc returns 1, when a toast and the NFC settings screen are shown. Later
     * calls where openNfc still returns 1 return 1.
     */
    public int openNFC(final Context context){
        try{
            Thread.sleep(200l);
            if(callback==null) return -1;
            final int res=callback.isSupportNfc(context);
            if(-1!=res){
                int code=callback.openNfc(context);
                if(code==1&&!isJumpedNFC){
                    isJumpedNFC=true;
                    Toast.makeText(context, "请打开NFC！", Toast.LENGTH_SHORT).show();
                    context.startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
                    return 0;
                }else if(code==1&&isJumpedNFC){
                    return 1;
                }
                return 0;
            }else{
                return -1;
            }
        }catch(Exception e){
        }
        return -1;

    }
}
