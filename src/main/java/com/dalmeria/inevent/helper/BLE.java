package com.dalmeria.inevent.helper;

/**
 * Reads iBeacon frames from Bluetooth LE scan records and turns signal strength into an estimated
 * distance in metres.
 */
public class BLE {

    /**
     * Proximity UUID that the event's beacons advertise.
     */
    public static final String EVENT_UUID = "11be9613-aa33-44e4-8e46-b5283ea9c851";

    // Signal at 1 m: the usual iBeacon calibration for BLE, and the free-space loss at 2.4 GHz
    // for WiFi.
    private static final double BLE_POWER_AT_ONE_METRE = -59;
    private static final double WIFI_POWER_AT_ONE_METRE = -40;

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    public static class IBeacon {

        public String uuid;
        public int minor;

        public boolean isInEventUUID() {
            return EVENT_UUID.equalsIgnoreCase(uuid);
        }
    }

    /**
     * Walks the advertisement's length-type-data structures and reads the first manufacturer
     * structure in iBeacon form (company id, 0x02 0x15, 16-byte UUID, major, minor, power).
     *
     * @return the beacon, or null when the record holds no iBeacon frame
     */
    public static IBeacon parse(byte[] scanRecord) {
        if (scanRecord == null) {
            return null;
        }

        int i = 0;
        while (i + 1 < scanRecord.length) {
            int length = scanRecord[i] & 0xff;
            if (length == 0 || i + length >= scanRecord.length) {
                break;
            }

            int type = scanRecord[i + 1] & 0xff;
            int data = i + 2;
            if (type == 0xff && length >= 26 && scanRecord[data + 2] == 0x02 && scanRecord[data + 3] == 0x15) {
                IBeacon beacon = new IBeacon();
                beacon.uuid = uuid(scanRecord, data + 4);
                beacon.minor = ((scanRecord[data + 22] & 0xff) << 8) | (scanRecord[data + 23] & 0xff);
                return beacon;
            }

            i += length + 1;
        }

        return null;
    }

    /**
     * Log-distance estimate for a BLE signal: 1 m at -59 dBm, ten times as far for every 20 dB less.
     */
    public static double getDistance(int rssi) {
        return Math.pow(10, (BLE_POWER_AT_ONE_METRE - rssi) / 20.0);
    }

    /**
     * The same estimate for a WiFi scan level: 1 m at -40 dBm.
     */
    public static double getDistanceWifi(int levelDbm) {
        return Math.pow(10, (WIFI_POWER_AT_ONE_METRE - levelDbm) / 20.0);
    }

    private static String uuid(byte[] bytes, int start) {
        StringBuilder sb = new StringBuilder();
        for (int k = 0; k < 16; k++) {
            if (k == 4 || k == 6 || k == 8 || k == 10) {
                sb.append('-');
            }
            sb.append(HEX[(bytes[start + k] >> 4) & 0x0f]);
            sb.append(HEX[bytes[start + k] & 0x0f]);
        }
        return sb.toString();
    }
}
