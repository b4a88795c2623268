package com.brarefen;

// Class to Store Device and Application Related Meta Data
@SuppressWarnings("all")
class DevInfo {
    public String appName;
    public String model;
    public String manufacturer;
    public String deviceId;
    public String version;
    public String packageName;
    public String IDFV;
    public String referrer;
    /**
     * Boxed fields stay null when the referrer was never fetched, and Gson then leaves them out of
     * the JSON.
     */
    public Long referrerClickTime;
    public Long appInstallTime;   //the time at which app was first copied to the device
    public String carrier;
    public long lastUpdateTime;
    public long firstInstallTime;
    public Boolean isTablet;
    public String serialNumber;
    public String os;
    public long appCode;
}
