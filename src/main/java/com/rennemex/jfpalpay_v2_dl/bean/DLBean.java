package com.rennemex.jfpalpay_v2_dl.bean;

import java.io.Serializable;

/**
 * One plug-in of the resource package: the device model it serves, the file that holds it, the
 * class to load from it and its kind ("swipe" or "nfc"). The description is the device picked for
 * it: {name, address}.
 */
public class DLBean implements Serializable {
    private final String deviceTypeName;
    private final String fileName;
    private final String className;
    private final String type;
    private String[] description = new String[]{"", ""};

    public DLBean(String deviceTypeName, String fileName, String className, String type) {
        this.deviceTypeName = deviceTypeName;
        this.fileName = fileName;
        this.className = className;
        this.type = type;
    }

    public String getDeviceTypeName() {
        return deviceTypeName;
    }

    public String getFileName() {
        return fileName;
    }

    public String getClassName() {
        return className;
    }

    public void setDescription(String name, String address) {
        this.description = new String[]{name, address};
    }

    public String[] getDescription() {
        return description;
    }
}
