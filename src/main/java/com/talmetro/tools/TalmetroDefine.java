/*
 * Holds the Bluetooth UUID constants the app uses to find the Guardian tag's GATT services and
 * characteristics, plus server keys for the contact form. Every UUID is built from a short prefix
 * by one helper. The TalmetroBT classes expose two of the groups again under another path through
 * inheritance.
 */
package com.talmetro.tools;

import java.util.UUID;

/**
 * Bluetooth GATT UUIDs of the Guardian tag and keys of the web server.
 */
public class TalmetroDefine {

    /**
     * Appends the Bluetooth Base UUID suffix, so the eight hex digits fill the first group of a
     * full 128-bit UUID; "0000180f" becomes 0000180f-0000-1000-8000-00805f9b34fb.
     */
    private static UUID uuid(String shortId) {
        return UUID.fromString(shortId + "-0000-1000-8000-00805f9b34fb");
    }

    public static class GuardianDefine {

        /**
         * The Guardian service carries the 16-bit UUID 0x1AD7 of the adverts; its characteristics
         * are 1ad7000N on the same base.
         */
        public static class GuardianUUID {
            public static final UUID SERVICE_UUID = uuid("00001ad7");
            public static final UUID PIN_CODE_UUID = uuid("1ad70001");
            public static final UUID DEVICE_NAME_UUID = uuid("1ad70002");
            public static final UUID VERY_AND_PERMISSON_UUID = uuid("1ad70003");
            public static final UUID RESET_UUID = uuid("1ad70004");
            public static final UUID CRITICAL_SECONDS_UUID = uuid("1ad70005");
            public static final UUID FAST_ADV_MIN_INTERVAL_UUID = uuid("1ad70006");
            public static final UUID FAST_ADV_MAX_INTERVAL_UUID = uuid("1ad70007");
            public static final UUID SLOW_ADV_MIN_INTERVAL_UUID = uuid("1ad70008");
            public static final UUID SLOW_ADV_MAX_INTERVAL_UUID = uuid("1ad70009");
            public static final UUID READ_RSSI_UUID = uuid("1ad7000a");
        }

        /** Bluetooth SIG Device Information service and its Software Revision String. */
        public static class DeviceInfoUUID {
            public static final UUID SERVICE_UUID = uuid("0000180a");
            public static final UUID SOFTWARE_VERSION_UUID = uuid("00002a28");
        }

        /** Bluetooth SIG Battery service and Battery Level. */
        public static class GATTBatteryUUID {
            public static final UUID SERVICE_UUID = uuid("0000180f");
            public static final UUID BATTERY_LEVEL_UUID = uuid("00002a19");
        }
    }

    public static class TalmetroBT {

        public static class TalmetroUUID {
            /** Client Characteristic Configuration descriptor. */
            public static final UUID CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID = uuid("00002902");

            /**
             * These subclasses are empty, and static fields are inherited, so
             * TalmetroUUID.GuardianUUID.SERVICE_UUID refers to the same object as
             * GuardianDefine.GuardianUUID.SERVICE_UUID.
             */
            public static class GuardianUUID extends GuardianDefine.GuardianUUID {
            }

            public static class GATTBatteryUUID extends GuardianDefine.GATTBatteryUUID {
            }
        }
    }

    public static class TalmetroWebServerDefine {

        /** Server topic keys in the order of the R.array.contactUsSubject spinner. */
        public static class ContactTopic {
            /**
             * Indexed by the spinner position, so the entries must keep the same order and count
             * as the array resource; a spinner entry without a key here would index past the end.
             */
            public static final String[] KEYS = {"general", "support", "order", "feedback", "other"};
        }
    }
}
