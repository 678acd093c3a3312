package com.dalmeria.inevent.content;

/**
 * A beacon of the event, read by Gson from the server's beacon list: iBeaconMinor, range
 * (metres), bssid (the WiFi access point's MAC), beaconActionID, message. registered is local.
 */
public class Beacon {

    private int iBeaconMinor;
    private double range;
    private String bssid;
    private int beaconActionID;
    private String message;
    private boolean registered;

    public int getiBeaconMinor() {
        return iBeaconMinor;
    }

    public double getRange() {
        return range;
    }

    public boolean isRegistered() {
        return registered;
    }

    public void setRegistered(boolean registered) {
        this.registered = registered;
    }

    public boolean equalsWifiMac(String bssid) {
        return this.bssid != null && bssid != null && this.bssid.equalsIgnoreCase(bssid);
    }

    public int getBeaconActionID() {
        return beaconActionID;
    }

    /** The notification text for the user. */
    public String getExtra(Person user) {
        return message == null ? "" : message;
    }
}
