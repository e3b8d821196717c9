/*
 * Finds out whether the license held by this ReportTask has expired and logs the result through
 * the i18n logger. fetchFeatures reads the hardware configuration and the public key, then asks
 * the activated LicenseActivator for an Expiration tied to the license UUID. It stores the expired
 * flag and the date in fields, which onRecovered, isUsable and getExpireDate then read. Read
 * failures are rethrown as ServerException carrying one of the message constants.
 */
package com.dalralin.util.safe;

import com.dalralin.backup.server.facade.ServerException;
import com.dalralin.util.key.Expiration;
import com.dalralin.util.key.KeyException;

import java.io.IOException;
import java.security.PublicKey;
import java.util.Date;

import mazz.i18n.Logger;
import mazz.i18n.annotation.I18NMessage;

public class ExpirationCheck extends ReportTask {
    @I18NMessage("isExpired = {0}; expireDate = {1}")
    public static final String EXPIRY_DEBUG_FORMAT;
    @I18NMessage("Time limit check successful. License key is expired.")
    public static final String EXPIRED_MESSAGE;
    @I18NMessage("Time limit check successful. License key is not expired.")
    public static final String NOT_EXPIRED_MESSAGE;
    @I18NMessage("Error retrieving hardware configuration.")
    public static final String HARDWARE_ERROR_MESSAGE;
    @I18NMessage("Error hearbeat pinging Examplecorp.")
    public static final String HEARTBEAT_ERROR_MESSAGE;
    /**
     * Set only by a successful fetchFeatures. Until then expired is false and expireDate is null,
     * and a failed fetch keeps the previous values.
     */
    private boolean expired;
    private Date expireDate;

    public static int instanceCount = 0;

    public ExpirationCheck(SafeInfoSource source, long maxCount, long resetCount, String name) {
        super(source, maxCount, resetCount, name);
    }

    @Override
    protected void fetchFeatures() throws CheckException, ServerException, ActivationException {
        String hardware;
        try {
            // An IOException here is wrapped with HARDWARE_ERROR_MESSAGE before any key or license
            // call is made.
            hardware = HardwareInfo.readConfiguration();
        } catch (IOException e) {
            throw new ServerException(HARDWARE_ERROR_MESSAGE, e);
        }

        PublicKey publicKey = RsaKeyUtil.loadKeyPairFromProperty().getPublic();

        Expiration expiration;
        try {
            // The fields are assigned only after getExpiration returns. A KeyException from
            // activation or lookup skips them and is rethrown with HEARTBEAT_ERROR_MESSAGE.
            expiration = LicenseActivator.getInstance().activate().getExpiration(this.getLicense().getUuid().toString(), hardware, publicKey);
            this.expired = expiration.isExpired();
            this.expireDate = expiration.getExpireDate();
            // Logs the stored values when debug is enabled, and also whenever altPathEnabled is
            // set.
            if (RsaKeyUtil.altPathEnabled || i18nLog.isDebugEnabled()) {
                i18nLog.debug(EXPIRY_DEBUG_FORMAT, this.expired, this.expireDate);
            }

        } catch (KeyException e) {
            throw new ServerException(HEARTBEAT_ERROR_MESSAGE, e);
        }
    }

    @Override
    protected void onRecovered() {
        // With altPathEnabled clear, the message follows the stored expired flag. With it set,
        // NOT_EXPIRED_MESSAGE is logged whatever the flag holds. Each path logs exactly one
        // message.
        if (!RsaKeyUtil.altPathEnabled) {
            if (!this.expired) {
                i18nLog.info(NOT_EXPIRED_MESSAGE);
                return;
            }

            i18nLog.info(EXPIRED_MESSAGE);
        }

        if (!RsaKeyUtil.altPathEnabled) {
            return;
        }

        i18nLog.info(NOT_EXPIRED_MESSAGE);
    }

    @Override
    public boolean isLicensed() {
        // Depends only on the license's running state, not on the expiration fields.
        return this.getLicense().isRunning();
    }

    public boolean isUsable() {
        return this.getLicense().isRunning() && (this.expired || this.isFailed());
    }

    public Date getExpireDate() {
        return this.expireDate;
    }

    /**
     * The same position-cycled XOR as the other classes in this package, with its own five values.
     * It runs at class load to fill the message constants.
     */
    private static String unmask(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 98;
                    break;
                case 1:
                    key = 24;
                    break;
                case 2:
                    key = 11;
                    break;
                case 3:
                    key = 53;
                    break;
                default:
                    key = 34;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    static {
        HARDWARE_ERROR_MESSAGE = unmask("");
        NOT_EXPIRED_MESSAGE = unmask("");
        EXPIRY_DEBUG_FORMAT = unmask("");
        EXPIRED_MESSAGE = unmask("");
        HEARTBEAT_ERROR_MESSAGE = unmask("");
    }

}
