/*
 * Decides whether an X.509 certificate chain is accepted, using one stored mode for client checks
 * and another for server checks. Both checks pass the chain and their mode to checkCertificates,
 * which either returns to accept or throws CertificateException with ERROR_MESSAGE. Only the first
 * certificate of the chain is looked at. When the static RsaKeyUtil.altPathEnabled flag is set,
 * every check throws.
 */
package com.dalralin.util.safe;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public class CertTrustManager implements X509TrustManager {
    public static final int MODE_NONE = 0;
    public static final int MODE_PEER = 2;
    public static final int MODE_STRICT = 4;
    /**
     * Mode used by checkClientTrusted; serverMode is used by checkServerTrusted. This class never
     * changes either after construction.
     */
    protected int clientMode;
    protected int serverMode;
    public static boolean strictMode = false;
    private static final String ERROR_MESSAGE;

    public CertTrustManager(int clientMode, int serverMode) {
        this.clientMode = clientMode;
        this.serverMode = serverMode;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
        this.checkCertificates(certificates, this.clientMode);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
        this.checkCertificates(certificates, this.serverMode);
    }

    public void checkCertificates(X509Certificate[] certificates, int mode) throws CertificateException {
        boolean altPath = RsaKeyUtil.altPathEnabled;
        // Read before the mode is examined, so a null chain or an empty chain throws even in
        // MODE_NONE.
        X509Certificate certificate = certificates[0];
        if (!altPath) {
            // Mode 0 (MODE_NONE) accepts the chain without testing it.
            if (mode == 0) {
                return;
            }

            // With the MODE_PEER flag, the leaf is accepted if
            // CertificateStore.isSignedByStoredKey reports it as signed. Otherwise control falls
            // through to the throw.
            if (FlagUtil.hasFlag(mode, 2)) {
                if (CertificateStore.isSignedByStoredKey(certificate)) {
                    return;
                }
            }

            // the strict flag is queried but does not change the outcome
            FlagUtil.hasFlag(mode, 4);
        }

        // Reached when altPathEnabled is set, or when no accepting branch returned.
        throw new CertificateException(ERROR_MESSAGE);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Returns a new empty array on each call, so no accepted issuers are advertised.
        return new X509Certificate[0];
    }

    /**
     * XORs each character with one of five fixed values chosen by index modulo 5 (index 7 uses the
     * value for 7 % 5 = 2), so running it twice gives back the input. The result is interned.
     */
    private static String unmask(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 3;
                    break;
                case 1:
                    key = 98;
                    break;
                case 2:
                    key = 2;
                    break;
                case 3:
                    key = 31;
                    break;
                default:
                    key = 19;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    static {
        ERROR_MESSAGE = unmask("");
    }
}
