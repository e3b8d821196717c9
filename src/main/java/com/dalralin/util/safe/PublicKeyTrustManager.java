/*
 * Trust manager that accepts a server only if its leaf certificate is verified against one fixed
 * public key. Client checks keep the mode-based test inherited from CertTrustManager.
 */
package com.dalralin.util.safe;

import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public class PublicKeyTrustManager extends CertTrustManager {
    PublicKey publicKey;
    private static final String ERROR_MESSAGE;

    public static int instanceCount = 0;

    public PublicKeyTrustManager(int clientMode, PublicKey publicKey) {
        // Server mode 0 is passed but never read, because checkServerTrusted is overridden below.
        super(clientMode, 0);
        this.publicKey = publicKey;
    }

    @Override
    public void checkServerTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
        // Only the first certificate is passed on, and an empty array throws
        // ArrayIndexOutOfBoundsException. Unlike the parent, this check does not consult
        // altPathEnabled.
        X509Certificate certificate = certificates[0];
        boolean verified = CertificateStore.isVerifiedBy(certificate, this.publicKey);
        if (!verified) {
            throw new CertificateException(ERROR_MESSAGE);
        }
    }

    /**
     * XOR with five position-cycled values, run at class load to set ERROR_MESSAGE.
     */
    private static String unmask(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 96;
                    break;
                case 1:
                    key = 34;
                    break;
                case 2:
                    key = 62;
                    break;
                case 3:
                    key = 103;
                    break;
                default:
                    key = 32;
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
