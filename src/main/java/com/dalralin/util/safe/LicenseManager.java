/*
 * Keeps one license state for the whole process. On first use it reads a key file from the
 * configured directory and parses it into a ParsedFile. It then indexes the key's entries and
 * features by numeric id and checks two entries against the local machine before marking the key
 * loaded and valid. getInstance must be called with a directory first, because creating the
 * instance loads from the static licenseDir, and until then getExistingInstance returns null.
 * isReady, isExpired and getExpiryDate combine the parsed values with LicenseLimits whenever the
 * demo-mode feature is not set, while reset clears the parsed state and reload repeats the load.
 */
package com.dalralin.util.safe;

import com.dalralin.backup.server.om.uuid.UUID;
import com.dalralin.util.CDP3Feature;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

/**
 * Class to manage all logic associated with the validation of a license key.
 * <p>
 * It manages the attributes read from the key file.
 * <p>
 * Note: This class is a singleton implemented as a lazy-loaded inner static helper class.
 *
 */
public final class LicenseManager implements Activatable, SafeInfoSource {

    private static final Logger log = LoggerFactory.getLogger(LicenseManager.class);
    
    /**
     * Held only while load opens and reads the key file, so other code taking this public lock
     * cannot work on the file during that read.
     */
    public static Lock fileLock = new ReentrantLock();

    @I18NMessage("Starting CDP Server {0}")
    public static final String startingServerMessage = unmask("");

    @I18NMessage("Configuration dir is null.")
    public static final String configDirNullMessage = unmask("");

    @I18NMessage("License Key file ({0}) found but is not a regular file.")
    public static final String keyFileNotRegularMessage = unmask("");

    @I18NMessage("Failed to open file {0}.")
    public static final String openFileFailedMessage = unmask("");

    @I18NMessage("Error reading key from file {0}.")
    public static final String readKeyErrorMessage = unmask("");

    @I18NMessage("Error reading key from file {0}.")
    public static final String readKeyIoErrorMessage = unmask("");

    @I18NMessage("Failed to close output stream.")
    public static final String closeStreamFailedMessage = unmask("");

    @I18NMessage("Error reading license key from byte array.")
    public static final String readKeyBytesErrorMessage = unmask("");

    @I18NMessage("Your hardware/system configuration has changed (0x {0}).  License key re-activation required.")
    public static final String hardwareChangedMessage = unmask("");

    @I18NMessage("Your hardware/system configuration appeared to have changed (0x {0}).  License key re-activation required.")
    public static final String hardwareChangedApproxMessage = unmask("");

    @I18NMessage("Error getting license attribute from local system")
    public static final String attributeErrorMessage = unmask("");

    @I18NMessage("License key file not found {0}")
    public static final String keyFileNotFoundMessage = unmask("");

    @I18NMessage("Server startup failed: access denied  {0}")
    public static final String accessDeniedMessage = unmask("");

    /**
     * Private constructor - attempt to load the key file on instantiation.
     */
    private LicenseManager() {
        // Both tables are created before load runs, so load's clear and put calls and the feature
        // getters never meet null, even when load fails.
        entriesById = new Hashtable<Long, KeyValue>();
        featuresById = new Hashtable<Long, CDP3Feature>();
        try {
            // Any failure here, including unchecked errors from parsing or the machine checks, is
            // logged and swallowed. The instance still exists, with valid and loaded left false.
            load();
        }
        catch (Throwable t) {
            log.error(strings[2], t);
        }
    }

    private static class InstanceHolder {
        /**
         * Class initialization of this holder creates exactly one instance, on the first access
         * from either synchronized getter.
         */
        private static final LicenseManager INSTANCE = new LicenseManager();
    }

    private static LicenseManager instance = null;

    /**
     * A null directory returns null and leaves licenseDir untouched. Otherwise the directory is
     * stored on every call, but only the first call creates the instance and loads; a later
     * directory takes effect only through reload.
     */
    public static synchronized LicenseManager getInstance(String licenseDir) {
        if (licenseDir == null) {
            return null;
        }
        LicenseManager.licenseDir = licenseDir;
        return InstanceHolder.INSTANCE;
    }

    /**
     * Returns null until some getInstance call has stored a directory.
     */
    public static synchronized LicenseManager getExistingInstance() {
        if (licenseDir == null) {
            return null;
        }
        return InstanceHolder.INSTANCE;
    }

    /**
     * Static flag that load sets true each time it starts and sets false only when parsing fails
     * with a cause message containing strings[1].
     */
    public static boolean active = true;
    private boolean valid = false;
    private boolean loaded = false;

    /**
     * Clears state without reloading. Afterwards getFeature returns null for every id, and
     * demo-mode readiness stays false until load runs again.
     */
    public void reset() {
        valid = false;
        loaded = false;
        hardwareMismatch = false;
        keyFileFound = false;
        keyFile = null;
        keyTimestamp = -1;
        flagA = false;
        flagB = false;
        flagC = false;
        serverUuid = null;
        expiryHours = 0;
        lastError = null;
        if (entriesById != null) {
            entriesById.clear();
        }
        if (featuresById != null) {
            featuresById.clear();
        }
        if (licenseNames != null) {
            licenseNames.clear();
        }
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean b) {
        this.valid = b;
    }

    private boolean hardwareMismatch = false;
    private boolean keyFileFound = false;
    private ParsedFile keyFile = null;
    private Hashtable<Long, KeyValue> entriesById = null;
    private Hashtable<Long, CDP3Feature> featuresById = null;
    private long keyTimestamp = -1;

    private boolean flagA = false;

    public boolean isFlagA() {
        return flagA;
    }

    /**
     * Setting flag A to true also clears loaded, which makes demo-mode isReady return false until
     * the next load; setting it to false leaves loaded as it is.
     */
    public void setFlagA(boolean value) {
        this.flagA = value;
        if (value)
            loaded = false;
    }

    private boolean flagB = false;

    public boolean isFlagB() {
        return flagB;
    }

    public void setFlagB(boolean value) {
        this.flagB = value;
    }

    private boolean flagC = false;

    public boolean isFlagC() {
        return flagC;
    }

    public void setFlagC(boolean value) {
        // Same rule as flag A: turning flag C on clears loaded.
        this.flagC = value;
        if (value)
            loaded = false;
    }

    private UUID serverUuid = null;
    private long expiryHours = 0;
    private String lastError = null;
    private List<String> licenseNames;

    public static String licenseDir = null;

    public static int counter = 0;

    /**
     * In demo mode the key is ready when it is loaded, not expired and flag B is not set;
     * otherwise readiness is decided by the license limits.
     */
    @Override
    public boolean isReady() {
        // In demo mode, checks run in order: an expired key or a set flag B gives false, and
        // otherwise the result is whether load completed.
        if (isDemoMode()) {
            if (isExpired())
                return false;
            if (isFlagB())
                return false;
            if (loaded)
                return true;
            return false;
        }
        else {
            return LicenseLimits.getInstance().isWithinLimits();
        }
    }

    public boolean isKeyFileFound() {
        return keyFileFound;
    }

    public boolean isHardwareMismatch() {
        return hardwareMismatch;
    }

    public static Date hoursToDate(long expiryHours) {
        Calendar calendar = new GregorianCalendar();
        // Treats the argument as hours since the epoch. For example, 24 becomes 24 × 3,600,000 =
        // 86,400,000 ms, one day after 1970-01-01 UTC. The int product 3,600,000 is widened to
        // long before multiplying, and the Calendar round trip returns an equal Date.
        Date date = new Date(expiryHours * (1000 * 60 * 60));
        calendar.setTime(date);

        return calendar.getTime();
    }

    public Date getExpiryDate() {
        // Outside demo mode, an expiry held by LicenseLimits takes precedence; otherwise the key's
        // hour count is used.
        if (!isDemoMode()) {
            LicenseLimits ll = LicenseLimits.getInstance();
            if (ll.hasExpiry()) {
                return ll.getExpiryDate();
            }
        }
        return hoursToDate(expiryHours);
    }

    public boolean isExpired() {
        if (!isDemoMode() && LicenseLimits.getInstance().hasExpiry()) {
            return !LicenseLimits.getInstance().isLicenseValid();
        }
        // A count of zero means the key sets no expiry, so this path never reports expiry; any
        // other count is converted and compared with the current time.
        if (expiryHours == 0) {
            return false;
        }
        return getExpiryDate().compareTo(new Date()) < 0;
    }

    public void reload() {
        load();
    }

    private void load() {
        active = true;
        byte[] keyBits = null;
        ParsedFile reader = null;
        // Every outcome field is reset first, so each early return below leaves the manager
        // neither valid nor loaded.
        clearLastError();
        valid = false;
        loaded = false;
        hardwareMismatch = false;
        keyFileFound = false;

        File confDir;
        try {
            // new File throws NullPointerException for a null path, which is how a missing
            // directory is caught here.
            confDir = new File(licenseDir);
        }
        catch (NullPointerException npe) {
            log.error(npe, configDirNullMessage);
            return;
        }

        File keyFile = new File(confDir, strings[0]);
        try {
            if (keyFile.exists()) {
                keyFileFound = true;
                if (!keyFile.isFile()) {
                    log.error(keyFileNotRegularMessage, keyFile.getAbsolutePath());
                    return;
                }
                FileInputStream in = null;
                long len;
                try {
                    // The lock is taken inside the try so the finally releases it on every path,
                    // including the returns after an open or read failure.
                    fileLock.lock();

                    try {
                        in = new FileInputStream(keyFile);
                    }
                    catch (FileNotFoundException fnfe) {
                        log.error(fnfe, openFileFailedMessage, keyFile.getAbsolutePath());
                        return;
                    }
                    catch (SecurityException se) {
                        log.error(se, openFileFailedMessage, keyFile.getAbsolutePath());
                        return;
                    }
                    try {
                        // Sizes the buffer from the stream's available byte count and fills it
                        // with a single read call.
                        len = in.available();
                        keyBits = new byte[(int) len];
                        in.read(keyBits);
                    }
                    catch (IOException ioe) {
                        log.error(ioe, readKeyIoErrorMessage);
                        return;
                    }
                }
                finally {
                    if (in != null) {
                        try {
                            in.close();
                        }
                        catch (IOException ioe) {
                            log.error(ioe, closeStreamFailedMessage);
                        }
                    }
                    fileLock.unlock();
                }
                try {
                    // Parse failures split two ways: a cause chain mentioning strings[1] clears
                    // active without logging, and any other failure is logged; both stop the load.
                    reader = new ParsedFile(keyBits, 0, keyBits.length);
                }
                catch (Exception ex) {
                    if (causeContains(ex, strings[1])) {
                        active = false;
                    }
                    else {
                        log.error(ex, readKeyBytesErrorMessage);
                    }
                    return;
                }
                // The parsed values are published before the machine checks. getFeature, getUuid,
                // getTimestamp and getCount therefore answer from this key even if a check below
                // fails and valid stays false.
                this.keyFile = reader;
                licenseNames = reader.getWarnings();
                this.serverUuid = reader.getUuid();
                this.expiryHours = reader.getRecordCount();
                this.keyTimestamp = reader.getType();
                entriesById.clear();
                for (KeyValue e : reader.getEntries()) {
                    entriesById.put(new Long(e.getId()), e);
                }
                featuresById.clear();
                for (CDP3Feature feature : reader.getFeatures()) {
                    featuresById.put(new Long(feature.getFeature()), feature);
                }

                // Check hardware and system key
                KeyValue entry = null;

                // check hardware
                entry = entriesById.get(new Long(3974881762L));
                // Without this entry the hardware check is skipped. A rejected value sets
                // hardwareMismatch and stops loading; an exception during the check stops loading
                // without setting it.
                if (entry != null) {
                    try {
                        if (!HardwareInfo.matches(entry.getValue())) {
                            hardwareMismatch = true;
                            log.error(hardwareChangedApproxMessage, Long.toHexString(3974881762L).toUpperCase());
                            return;
                        }
                    }
                    catch (Exception e) {
                        log.error(e, attributeErrorMessage);
                        return;
                    }
                }

                // check system
                entry = entriesById.get(new Long(3974881763L));
                // The stored value is compared with a digest of the public key loaded from a
                // property, which needs equal length and bytes. A difference stops loading but
                // leaves hardwareMismatch false.
                if (entry != null) {
                    byte[] data;
                    try {
                        data = RsaKeyUtil.computeKeyDigest(RsaKeyUtil.loadKeyPairFromProperty().getPublic());
                    }
                    catch (Exception e) {
                        log.error(e, attributeErrorMessage);
                        return;
                    }
                    if (!Arrays.equals(data, entry.getDecodedValue())) {
                        log.error(hardwareChangedApproxMessage, Long.toHexString(3974881763L).toUpperCase());
                        return;
                    }
                }

                // Reached only when the file was read and parsed and every check whose entry is
                // present has passed.
                loaded = true;
                valid = true;
            }
            else {
                log.warn(keyFileNotFoundMessage, keyFile.getAbsolutePath());
                return;
            }
        }
        catch (SecurityException se) {
            // A SecurityException from exists or isFile is logged with the file path, and the load
            // stops with nothing parsed.
            log.error(accessDeniedMessage, keyFile.getAbsolutePath());
            return;
        }
    }

    /**
     * Walks the cause chain from t and returns true at the first throwable whose message contains
     * the trimmed text; a null throwable or blank text gives false. For example, "  abc " is
     * searched for as "abc".
     */
    public static boolean causeContains(Throwable t, String message) {
        if (t == null)
            return false;
        if (message == null || message.trim().length() == 0)
            return false;
        message = message.trim();
        Throwable cc = t;

        do {
            if (cc.getMessage() != null && cc.getMessage().contains(message))
                return true;
            else
                cc = cc.getCause();
        }
        while (cc != null);

        return false;
    }

    @Override
    public CDP3Feature getFeature(long id) {
        // Looks up the boxed id among the features from the last successful parse, returning null
        // for ids that key did not carry.
        return featuresById.get(new Long(id));
    }

    @Override
    public long getTimestamp() {
        return keyTimestamp;
    }

    @Override
    public UUID getUuid() {
        return serverUuid;
    }

    @Override
    public long getCount() {
        return expiryHours;
    }

    @Override
    public boolean isRunning() {
        // True only for a positive count. A zero count, which is also the value before any parse,
        // gives false.
        if (expiryHours > 0) {
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    public boolean isEnabled() {
        // Both this and isPaused read a fixed feature id from the key through
        // CDP3Feature.booleanValue.
        return CDP3Feature.booleanValue(getFeature(3974883048L));
    }

    @Override
    public boolean isPaused() {
        return CDP3Feature.booleanValue(getFeature(3974883056L));
    }

    public boolean isOptionOne() {
        // The four option checks pass the key's type value to SafeKeyTool; it is -1 until a key
        // has been parsed or after reset.
        return SafeKeyTool.isPlatformVersion(getTimestamp());
    }

    public boolean isOptionTwo() {
        return SafeKeyTool.isFeatureSetOne(getTimestamp());
    }

    public boolean isOptionThree() {
        return SafeKeyTool.isFeatureSetTwo(getTimestamp());
    }

    public boolean isOptionFour() {
        return SafeKeyTool.isFeatureSetThree(getTimestamp());
    }

    public boolean isDemoMode() {
        // An absent feature counts as not demo mode, so readiness and expiry then defer to
        // LicenseLimits.
        CDP3Feature dm = getFeature(3974883058L);
        if (dm == null) {
            return false;
        }
        return dm.getValueAsBoolean();
    }

    public int getFeatureCount() {
        // An absent feature gives 0; the value is cast to int, dropping any high bits beyond that
        // range.
        CDP3Feature count = getFeature(3974883057L);
        if (count == null) {
            return 0;
        }
        return (int) count.getValue();
    }

    public List<String> getLicenseNames() {
        return licenseNames;
    }

    private void clearLastError() {
        // The null is written while holding this instance's monitor.
        synchronized (this) {
            lastError = null;
        }
    }

    // Stored strings are masked with a repeating five-value XOR key
    private static String unmask(String masked) {
        // Each char is XORed with a key chosen by its position modulo 5; position 7, for example,
        // gives 7 % 5 = 2 and key 1. Because XOR reverses itself, applying the same key to the
        // result restores the input. The result is interned, so equal results share one String
        // instance.
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 91;
                    break;
                case 1:
                    key = 57;
                    break;
                case 2:
                    key = 1;
                    break;
                case 3:
                    key = 62;
                    break;
                default:
                    key = 109;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Initialized during LicenseManager's own class initialization, which finishes before
     * InstanceHolder can create the instance. The constructor and load can therefore read
     * strings[0] as the key file name under licenseDir, strings[1] as the text matched in parse
     * failures and strings[2] as the constructor's log message.
     */
    private static final String[] strings = { unmask(""), unmask(""), unmask("") };

}
