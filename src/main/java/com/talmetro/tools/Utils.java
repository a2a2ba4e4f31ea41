/*
 * Static helpers used across the app: PNG encoding and decoding of bitmaps, random alphanumeric
 * tokens drawn from a SecureRandom, bit tests on an integer role mask, and conversion in both
 * directions between signal strength in dBm and an estimated distance in meters. The two
 * conversion methods share the paired tables RSSI_RANGES and RSSI_MAPPING_METERS, and interpolate
 * linearly between neighbouring entries.
 */
package com.talmetro.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;

public class Utils {
    private static final String LETTERS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final int LETTERS_LENGTH = LETTERS.length();
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Paired with RSSI_MAPPING_METERS by index, so both arrays must keep the same length and
     * order; signal falls as distance grows.
     */
    private static final int[] RSSI_RANGES = new int[]{0, -40, -50, -60, -70, -80, -90, -100};
    private static final double[] RSSI_MAPPING_METERS = new double[]{0.0, 0.0, 0.5, 2.0, 3.2, 5.0, 8.5, 20.0};

    public static byte[] getByteArray(Bitmap bitmap) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 0, bos);//quality don't change for png
        return bos.toByteArray();
    }

    public static Bitmap getBitmap(byte[] bitmap) {
        return BitmapFactory.decodeByteArray(bitmap, 0, bitmap.length);
    }

    public static String randomGuardianPincode() {
        return randomToken(4);
    }

    public static String randomToken(int length) {
        StringBuilder token = new StringBuilder();

        for (int i = 0; i < length; i++) {
            // nextDouble returns a value in [0, 1), so truncating the product gives an index from
            // 0 to 61 across the 62-character alphabet.
            int at = (int)(RANDOM.nextDouble() * LETTERS_LENGTH);
            if (at == LETTERS_LENGTH) {
                at = 0;
            }

            token.append(LETTERS.charAt(at));
        }

        return token.toString();
    }

    /**
     * Each role is one bit of the mask: owner 0x1, tracker 0x2, reporter 0x4, watcher 0x8,
     * connector 0x10, so one user can hold several roles at once.
     */
    public static boolean udRuleIsWatcher(int rule) {
        return (rule & 0x8) > 0;
    }

    public static boolean udRuleIsOwner(int rule) {
        return (rule & 0x1) > 0;
    }

    public static boolean udRuleIsTracker(int rule) {
        return (rule & 0x2) > 0;
    }

    public static boolean udRuleIsReporter(int rule) {
        return (rule & 0x4) > 0;
    }

    public static boolean udRuleIsConnector(int rule) {
        return (rule & 0x10) > 0;
    }

    /**
     * Clearing checks the bit first so the XOR cannot switch on a bit that was off. Example: rule
     * 0x9 (owner and watcher), role 0x8, isSet false gives 0x1.
     */
    public static int setUDRuleRelation(int rule, int role, boolean isSet) {
        if (isSet) {
            rule |= role;
        } else {
            if ((rule & role) > 0) {
                rule ^= role;
            }
        }

        return rule;
    }

    /**
     * Finds the first table point at or beyond the distance and interpolates back toward the
     * previous point, with the int cast truncating toward zero. Example: 1.0 m lies between 0.5 m
     * (-50) and 2.0 m (-60), rssiSub = (int)(-10 * 1.0 / 1.5) = -6, result -54. Zero or negative
     * gives -40, and anything beyond 20 m gives -100.
     */
    public static int distanceToRssi(double distance) {
        if (distance <= 0) {
            return RSSI_RANGES[1];
        }

        for (int i = 2; i < RSSI_MAPPING_METERS.length; i++) {
            if (RSSI_MAPPING_METERS[i] >= distance) {
                //found section
                if (RSSI_MAPPING_METERS[i] == distance) {
                    return RSSI_RANGES[i];
                } else {
                    int rssiDistance = RSSI_RANGES[i] - RSSI_RANGES[i - 1];
                    double meterDistance = RSSI_MAPPING_METERS[i] - RSSI_MAPPING_METERS[i - 1];
                    double meterSub = RSSI_MAPPING_METERS[i] - distance;

                    int rssiSub = (int)(rssiDistance * (meterSub / meterDistance));

                    return RSSI_RANGES[i] - rssiSub;
                }
            }
        }

        return RSSI_RANGES[RSSI_RANGES.length - 1];
    }

    /**
     * Inverse of distanceToRssi over the same tables, without truncation. Example: -55 lies
     * between -50 (0.5 m) and -60 (2.0 m), giving 2.0 - (-5 / -10) * 1.5 = 1.25 m. Values at or
     * above -40 give 0.0 m, and values below -100 give 20.0 m.
     */
    public static double rssiToDistance(int rssi) {
        if (rssi < RSSI_RANGES[1]) {
            for (int i = 2; i < RSSI_RANGES.length; i++) {
                if (RSSI_RANGES[i] <= rssi) {
                    //found section
                    if (RSSI_RANGES[i] == rssi) {
                        return RSSI_MAPPING_METERS[i];
                    } else {
                        int rssiDistance = RSSI_RANGES[i] - RSSI_RANGES[i - 1];
                        double meterDistance = RSSI_MAPPING_METERS[i] - RSSI_MAPPING_METERS[i - 1];
                        double rssiSub = RSSI_RANGES[i] - rssi;

                        return (RSSI_MAPPING_METERS[i] - (rssiSub / rssiDistance) * meterDistance);
                    }
                }
            }

            return RSSI_MAPPING_METERS[RSSI_MAPPING_METERS.length - 1];
        } else {
            return RSSI_MAPPING_METERS[1];
        }
    }
}
