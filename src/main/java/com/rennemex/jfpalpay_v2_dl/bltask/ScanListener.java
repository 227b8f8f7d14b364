package com.rennemex.jfpalpay_v2_dl.bltask;

public interface ScanListener {
    /**
     * @param device "name&address&model&terminal" of a reader found
     * @param refresh true when the list gained an entry
     */
    void leScan(String device, boolean refresh);
}
