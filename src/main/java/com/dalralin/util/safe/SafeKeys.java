/*
 * Holds eighteen string constants decoded once at class load, plus two arrays grouping them:
 * allKeys with every constant in letter order A to R, and sharedKeys with keyK and keyP. The flag
 * enabled is never set here. Callers only read the fields; no method other than the private
 * decoder exists.
 */
package com.dalralin.util.safe;

public class SafeKeys {
    public static final String keyA;
    public static final String keyB;
    public static final String keyC;
    public static final String keyD;
    public static final String keyE;
    public static final String keyF;
    public static final String keyG;
    public static final String keyH;
    public static final String keyI;
    public static final String keyJ;
    public static final String keyK;
    public static final String keyL;
    public static final String keyM;
    public static final String keyN;
    public static final String keyO;
    public static final String keyP;
    public static final String keyQ;
    public static final String keyR;
    public static final String[] allKeys;
    public static final String[] sharedKeys;
    public static boolean enabled;

    // Reverses the XOR obfuscation applied to the stored string constants.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 123;
                    break;
                case 1:
                    key = 108;
                    break;
                case 2:
                    key = 53;
                    break;
                case 3:
                    key = 59;
                    break;
                default:
                    key = 34;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    static {
        // The constants are assigned out of letter order, which is harmless because nothing reads
        // them until every one is set.
        keyE = decode("");
        keyR = decode("");
        keyP = decode("");
        keyL = decode("");
        keyB = decode("");
        keyJ = decode("");
        keyH = decode("");
        keyK = decode("");
        keyI = decode("");
        keyA = decode("");
        keyD = decode("");
        keyM = decode("");
        keyG = decode("");
        keyF = decode("");
        keyQ = decode("");
        keyC = decode("");
        keyN = decode("");
        keyO = decode("");
        // The arrays are built last because Java rejects reading a blank final before it is
        // assigned; their elements are not final, so any caller can replace an entry.
        allKeys = new String[]{keyA, keyB, keyC, keyD, keyE, keyF, keyG, keyH, keyI, keyJ, keyK, keyL, keyM, keyN, keyO, keyP, keyQ, keyR};
        sharedKeys = new String[]{keyK, keyP};
    }
}
