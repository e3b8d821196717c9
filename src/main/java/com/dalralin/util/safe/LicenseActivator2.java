/*
 * Activates the product in two stages: an initial LicenseActivator.activate call that only has to
 * succeed, then a second one whose Activation turns the zone UUID, hardware id and RSA public key
 * into license bytes. Those bytes are written to a file in the configuration directory while
 * LicenseManager.fileLock is held, and LicenseLimits is refreshed afterwards. Failures in the
 * first stage are logged and give false; KeyException, ServerException and ActivationException in
 * the second stage are rethrown as ServerException, and any other exception is stored in the
 * static lastError and gives false. lastError is one static field shared by all instances and
 * reset at the start of each call.
 */
package com.dalralin.util.safe;

import com.dalralin.GlobalUtil;
import com.dalralin.backup.server.facade.ServerException;
import com.dalralin.backup.server.om.uuid.UUID;
import com.dalralin.util.key.Activation;
import com.dalralin.util.key.KeyException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.KeyPair;
import java.security.PublicKey;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

public class LicenseActivator2 {
    private static final Logger log;

    @I18NMessage("Activation Failed.")
    public static final String activationFailedMessage;
    private static String lastError;
    public static boolean activated;
    private static final String[] decodedStrings;

    public static String getLastError() {
        return lastError;
    }

    /**
     * The first activate result is discarded; it only has to succeed before any request data is
     * built.
     */
    public boolean activate(String zone, String uuid, long metaDataLimit) throws ServerException {
        lastError = "";
        try {
            LicenseActivator.getInstance().activate();
        } catch (ServerException e) {
            log.error(e, activationFailedMessage, new Object[0]);
            return false;
        } catch (ActivationException e) {
            log.error(e, activationFailedMessage, new Object[0]);
            return false;
        }
        // This runs outside the try, so anything the UUID constructor throws reaches the caller
        // instead of setting lastError.
        UUID prodUUID = new UUID(zone);
        String productUUID = null;
        String hardwareKey = null;
        try {
            LicenseActivator serverAct = LicenseActivator.getInstance();
            Activation clientAct = LicenseActivator.getInstance().activate();
            productUUID = prodUUID.toString();
            hardwareKey = HardwareInfo.getHardwareId();
            KeyPair kp = RsaKeyUtil.loadKeyPairFromProperty();
            PublicKey pub = kp.getPublic();
            // If activateV3 returns null, writeLicenseFile writes nothing, yet the method still
            // refreshes and returns true.
            writeLicenseFile(clientAct.activateV3(productUUID, hardwareKey, pub, uuid, 65792L, decodedStrings[1], metaDataLimit));
        } catch (KeyException e) {
            throw new ServerException(e, activationFailedMessage);
        } catch (ServerException e) {
            throw new ServerException(e, activationFailedMessage);
        } catch (ActivationException e) {
            throw new ServerException(e, activationFailedMessage);
        } catch (Exception e) {
            lastError = getErrorMessage(e);
            log.error(e, activationFailedMessage, new Object[0]);
            return false;
        }
        // The refresh runs only once the write has finished without an exception.
        LicenseLimits aInfo = LicenseLimits.getInstance();
        aInfo.refresh();
        return true;
    }

    /**
     * Walks the cause chain and returns the localized message of the first throwable whose class
     * name ends with decodedStrings[2]; for a chain A caused by B caused by C where only B
     * matches, B's message is returned. No match or a null argument gives "", while a match
     * without a message gives null.
     */
    public static String getErrorMessage(Throwable t) {
        String stacktrace = "";
        if (t == null) {
            return stacktrace;
        }
        Throwable temp = t;
        while (temp != null) {
            if (temp.getClass().getName().endsWith(decodedStrings[2])) {
                break;
            }
            temp = temp.getCause();
        }
        if (temp != null) {
            stacktrace = temp.getLocalizedMessage();
        }
        return stacktrace;
    }

    public static void writeLicenseFile(byte[] data) throws IOException {
        if (data == null) {
            return;
        }
        File folder = new File(GlobalUtil.configDir);
        // FileOutputStream replaces any existing content of this file.
        File licenseFile = new File(folder, decodedStrings[0]);
        OutputStream fos = null;
        try {
            // The lock covers opening and writing, and finally releases it even when the write
            // fails; close errors are swallowed so only write errors reach the caller.
            LicenseManager.fileLock.lock();
            fos = new FileOutputStream(licenseFile);
            fos.write(data);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    // failures while closing are ignored
                }
            }
            LicenseManager.fileLock.unlock();
        }
    }

    // Reverses the XOR obfuscation applied to the stored string constants.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 49;
                    break;
                case 1:
                    key = 4;
                    break;
                case 2:
                    key = 124;
                    break;
                case 3:
                    key = 29;
                    break;
                default:
                    key = 111;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    static {
        // Index 0 is the license file name, 1 is passed to activateV3, and 2 is the class-name
        // suffix matched in getErrorMessage.
        String[] strings = new String[3];
        activationFailedMessage = decode("");
        strings[0] = decode("");
        strings[1] = decode("");
        strings[2] = decode("");
        decodedStrings = strings;
        log = LoggerFactory.getLogger(LicenseActivator2.class);
        lastError = "";
    }
}
