/*
 * Gives the UI layer its own name for the resource-load listener, adding no methods.
 */
package com.rennemex.jfpalpay_v2_ui.task;

import com.rennemex.jfpalpay_v2_dl.loadrestask.LoadResListener;

public interface LoadResCallback extends LoadResListener { }
