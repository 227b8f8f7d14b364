/*
 * Turns Bluetooth LE scan results into reader entries for a ScanListener. startScanDevice gets the
 * LE scanner from the system Bluetooth service and starts a scan with the one shared callback.
 * Each result's name is matched against the model prefixes and the sn entries, and an address
 * already in the found set is skipped. stopScanDevice stops that same callback and drops the
 * scanner, so the next start fetches the scanner again and empties the set.
 */
package com.rennemex.jfpalpay_v2_dl.bltask;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import com.rennemex.jfpalpay_v2_dl.util.DLLog;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Scans for card readers over Bluetooth LE. A device is handed on once, and only when its name
 * starts with one of the models, as "name&address&model&terminal"; the terminal comes from the
 * "sn&terminal" entry whose sn is in the name, "0" when none is.
 */
public class BluetoothScanController {
    private final Context context;
    private final List<String> swiperList;
    private final List<String> snList;
    private final ScanListener listener;
    /**
     * Addresses already reported during the current scan. Set.add returns false for a repeat, so a
     * device that keeps advertising is reported only once.
     */
    private final Set<String> found = new HashSet<>();
    private BluetoothLeScanner scanner;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            String name = device.getName();
            String model = modelOf(name);
            // Because && stops early, an address joins found only when its name matches a model. A
            // nameless or unmatched device is never recorded.
            if (model != null && found.add(device.getAddress())) {
                listener.leScan(name + "&" + device.getAddress() + "&" + model + "&" + terminalOf(name), true);
            }
        }
    };

    public BluetoothScanController(Context context, List<String> swiperList, List<String> snList,
                                   ScanListener listener) {
        this.context = context;
        this.swiperList = swiperList;
        this.snList = snList;
        this.listener = listener;
    }

    private String modelOf(String name) {
        if (name == null || swiperList == null) {
            return null;
        }
        // The first match in list order wins. With models "M" and "M60", a device named "M60-01"
        // yields "M".
        for (String model : swiperList) {
            if (name.startsWith(model)) {
                return model;
            }
        }
        return null;
    }

    private String terminalOf(String name) {
        if (snList != null) {
            for (String entry : snList) {
                // An entry "1234&T01" splits into {"1234","T01"}, so a device named "M60-1234"
                // gets terminal "T01". Entries without "&" are skipped. name is non-null here
                // because it is only called after modelOf matched.
                String[] kv = entry.split("&");
                if (kv.length > 1 && name.contains(kv[0])) {
                    return kv[1];
                }
            }
        }
        return "0";
    }

    public void startScanDevice() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        scanner = manager == null || manager.getAdapter() == null ? null
                : manager.getAdapter().getBluetoothLeScanner();
        if (scanner == null) {
            DLLog.log("蓝牙不可用");
            return;
        }
        // Cleared on each start, so devices found in an earlier scan are reported again.
        found.clear();
        scanner.startScan(scanCallback);
    }

    public void stopScanDevice() {
        if (scanner != null) {
            scanner.stopScan(scanCallback);
            scanner = null;
        }
    }
}
