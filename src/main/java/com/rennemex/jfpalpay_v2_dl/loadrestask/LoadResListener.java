/*
 * Callback reporting whether loading the resources succeeded, with a message.
 */
package com.rennemex.jfpalpay_v2_dl.loadrestask;

public interface LoadResListener {
    void onHasComplete(boolean isSuccess, String msg);
}
