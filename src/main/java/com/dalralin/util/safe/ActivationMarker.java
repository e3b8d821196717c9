/*
 * Builds a fixed path under the configuration directory once, at class load, and offers static
 * methods to test for and create a one-byte marker file at that path. What isMarkerPresent reports
 * depends on RsaKeyUtil.altPathEnabled, a flag kept in another class. A single lazily created
 * instance can also hold a LicenseLimits reference once loadActivationInfo is called.
 */
package com.dalralin.util.safe;

import com.dalralin.GlobalUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ActivationMarker {
    public static final String filePath;
    LicenseLimits activationInfo = null;
    public static boolean enabled;

    static {
        // The name is appended straight after configDir with no separator added, so any separator
        // must already be in one of the two parts.
        String str = GlobalUtil.configDir;
        StringBuilder sb = new StringBuilder();
        sb.append(str);
        sb.append("");
        // the file name is stored XOR-obfuscated
        char[] chars = "".toCharArray();
        // Each char is XORed with a key picked by index % 5 from five values, e.g. index 7 gives 7
        // % 5 = 2 and key 56.
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 120;
                    break;
                case 1:
                    key = 33;
                    break;
                case 2:
                    key = 56;
                    break;
                case 3:
                    key = 80;
                    break;
                default:
                    key = 5;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        sb.append(new String(chars).intern());
        filePath = sb.toString();
    }

    /**
     * The holder class is initialised only on the first getInstance call, and JVM class
     * initialisation ensures one instance even with concurrent callers.
     */
    private static class InstanceHolder {
        private static final ActivationMarker instance = new ActivationMarker();
    }

    public static ActivationMarker getInstance() {
        return InstanceHolder.instance;
    }

    public void loadActivationInfo() {
        // activationInfo stays null until this is called.
        this.activationInfo = LicenseLimits.getInstance();
    }

    public static boolean isMarkerPresent() {
        boolean exists = new File(filePath).exists();
        // With altPathEnabled false the result is the inverse of existence: an existing file gives
        // false and a missing one true; with it true the plain existence is returned.
        if (!RsaKeyUtil.altPathEnabled) {
            if (exists) {
                return false;
            }
            exists = true;
        }
        return exists;
    }

    public static void createMarkerFile() {
        File markerFile = new File(filePath);
        // An existing file is left untouched, so its content is written at most once.
        if (markerFile.exists()) {
            return;
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(filePath);
            // 999 is 0x3E7, and byteValue keeps only the low byte 0xE7 (-25 as a signed byte), so
            // the file holds that single byte.
            fos.write(new Integer(999).byteValue());
        } catch (FileNotFoundException e2) {
            e2.printStackTrace();
        } catch (IOException e3) {
            e3.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }
}
