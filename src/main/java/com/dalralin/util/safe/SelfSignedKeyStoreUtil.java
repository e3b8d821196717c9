/*
 * Creates self-signed X.509 version 1 certificates with Bouncy Castle, writes a private key and
 * its certificate as a single entry into a keystore file, and later reads the entry back to check
 * that the key and certificate still belong together. Every alias, password, store type, marker
 * and log text comes from the static initializer, which decodes them once into constants and a
 * sixteen-entry table. The overloads narrow toward a few workers: creation runs through
 * createKeyStoreForSubject, which builds the certificate and hands it to writeKeyEntryToFile, and
 * import and save also end in writeKeyEntryToFile. Loading ends in loadCertificateFromKeyStore and
 * checking ends in verifyKeyEntryWithPassword. Several workers read RsaKeyUtil.altPathEnabled and
 * take a different branch when it is set.
 */
package com.dalralin.util.safe;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.Calendar;

import org.apache.log4j.Logger;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.x509.X509V1CertificateGenerator;

import java.util.Base64;

public class SelfSignedKeyStoreUtil {
   private static Logger log;
   
   /**
    * Holds log texts, names and algorithm names looked up by index; the static initializer fills
    * entries 0 to 15, and each of them is read somewhere below.
    */
   private static final String[]  stringTable;
   
   /**
    * Protects both the keystore file and its key entry in every overload that takes no password,
    * including saveKeyEntryWithPassword.
    */
   private static final String    keyStorePassword;
   
   public  static final String   defaultAlias;
   public  static final String   keyStoreType;
   public  static final String   keyStoreFileSuffix;
   
   /**
    * Framing lines that encodeCertificate puts before and after the Base64 body.
    */
   public static final String   beginCertMarker;
   public  static final String   endCertMarker;
   
   public static boolean         debugMode = false;
   
   static {
      // The constants are decoded before the logger is assigned on the last line, so decode must
      // not log.
      String[] table = new String[16];

      defaultAlias       = decode("");
      beginCertMarker    = decode("");
      keyStoreFileSuffix = decode("");
      endCertMarker      = decode("");
      keyStoreType       = decode("");
      keyStorePassword   = decode("");

      // Each of the 16 slots is decoded separately, and the table is published only after all of
      // them are filled.
      for (int entry = 0; entry < table.length; entry++) {
         table[entry] = decode("");
      }
      stringTable = table;
      
      log = Logger.getLogger(com.dalralin.util.safe.SelfSignedKeyStoreUtil.class.getName());

   }

   // XOR-decodes an embedded string with a five-value rolling key
   private static String decode(String temp) {
      // The key depends only on the index modulo 5: positions 0 to 4 use 56, 28, 116, 32 and 51,
      // so index 7 uses 116. Because XOR is its own inverse, the same routine also encodes, and
      // intern makes equal results share one instance.
      char[] chars = temp.toCharArray();
      for (int index = 0; index < chars.length; index++) {
         chars[index] = (char) (chars[index] ^ ((index % 5 == 1) ? 28 : ((index % 5 == 3) ? 32 : (index % 5 == 2) ? 116 : (index % 5 == 4) ? 51 : 56)));
      }
      return new String(chars).intern();
   }
   
   public static String getKeyStorePath() {
      // The value of the system property named by entry 15 becomes the prefix, and the suffix is
      // joined to it directly with no separator added.
      String temp = System.getProperty(SelfSignedKeyStoreUtil.stringTable[15]);
      return temp + keyStoreFileSuffix;
   }
   
   public static void createDefaultKeyStore() {
      // Passing a null key pair lets createKeyStoreForSubject generate one, subject to its
      // altPathEnabled check.
      createKeyStore(defaultAlias, getKeyStorePath(), null);
   }
   
   public static void createKeyStore(String alias, String filename, KeyPair keyPair) {
      createKeyStoreWithPassword(alias, filename, keyPair, keyStorePassword);
   }
   
   public static void createKeyStoreWithPassword(String alias, String filename, KeyPair keyPair, String password) {
      // A null subject means the certificate names are built from table entries alone.
      createKeyStoreForSubject(alias, filename, keyPair, password, null);
   }
   
   public static void createKeyStoreForSubject(String alias, String filename, KeyPair keyPair, String password, String subject) {
      log.warn(SelfSignedKeyStoreUtil.stringTable[0] + alias + "");
      PrivateKey privateKey = null;
      X509Certificate cert = null;
      // Every failure, checked or unchecked, is logged as fatal and rethrown inside a
      // RuntimeException, so callers handle no checked exceptions.
      try {
         // A missing key pair is generated only when RsaKeyUtil.altPathEnabled is false.
         if (!RsaKeyUtil.altPathEnabled) {
            if (keyPair == null) {
               keyPair = RsaKeyUtil.generateDefaultKeyPair();
            }
         }
         
         privateKey = keyPair.getPrivate();
         
         cert = createSelfSignedCertificateForSubject(keyPair.getPublic(), privateKey, subject);
         
         // The new certificate is logged in Base64 text form at debug level before it is written.
         log.debug(encodeCertificate(cert));
         writeKeyEntryToFile(privateKey, cert, alias, filename, password);

      } catch (Exception e) {
         log.fatal(SelfSignedKeyStoreUtil.stringTable[1], e);
         throw new RuntimeException(e);
      }

   }

   
   public static void importKeyPair(String privateKey, String certChain) throws CertificateException, KeyStoreException, NoSuchAlgorithmException, ActivationException, IOException {
      importKeyPairWithAlias(privateKey, certChain, defaultAlias, getKeyStorePath());
   }
   
   public static void importKeyPairWithAlias(String privateKey, String certChain, String alias, String filename) throws ActivationException, CertificateException, KeyStoreException, NoSuchAlgorithmException, IOException {
      // The private key text is decoded by RsaKeyUtil and the certificate text by
      // parseCertificate; a failure in either stops the import before the file is touched.
      PrivateKey pk = RsaKeyUtil.decodePrivateKey(privateKey);
      X509Certificate cert = parseCertificate(certChain);
      saveKeyEntryWithPassword(pk, cert, alias, filename);
   }
   
   public static void saveKeyEntry(PrivateKey privateKey, X509Certificate cert) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
      saveKeyEntryWithPassword(privateKey, cert, defaultAlias, getKeyStorePath());
   }
   
   public static void saveKeyEntryWithPassword(PrivateKey key, X509Certificate cert, String alias, String fileName) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
      // The stored entry is always protected by keyStorePassword, because no caller password
      // reaches writeKeyEntryToFile from here.
      writeKeyEntryToFile(key, cert, alias, fileName, keyStorePassword);
   }


   public static void writeKeyEntryToFile(PrivateKey privateKey, X509Certificate cert, String alias, String filename, String password) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
      boolean masked = RsaKeyUtil.altPathEnabled;
      
      try {
         // A key that does not match the certificate is rejected with KeyStoreException before any
         // file is opened, while an ActivationException from the same check is only logged and the
         // write continues.
         verifyKeyMatchesCertificate(cert, privateKey);
      } catch (SignatureException e) {
         log.error(SelfSignedKeyStoreUtil.stringTable[5]);
         if (masked) {
            log.debug(e);
         } else {
            if (log.isDebugEnabled()) {
               log.debug(e);
            }
         }
         throw new KeyStoreException(e);
      } catch (ActivationException e) {
         log.error(SelfSignedKeyStoreUtil.stringTable[6], e);
      }

      KeyStore keyStore = KeyStore.getInstance(keyStoreType);

      // Loading with null creates an empty store, which setKeyEntry needs in order not to throw;
      // the file is then rebuilt holding only this one entry, replacing whatever it held before.
      keyStore.load(null, null);
      // The same password guards the key entry here and the whole store file below, and the chain
      // holds just the one certificate.
      keyStore.setKeyEntry(alias, privateKey, password.toCharArray(), new Certificate[] { cert });

      File fout = new File(filename);
      FileOutputStream fos = null;
      try {

         fos = new FileOutputStream(fout);
         keyStore.store(fos, password.toCharArray());
      } catch (Throwable localThrowable1) {
         if (masked || fos != null) {
            try {
               fos.close();
            } catch (Exception localException1) {
            }
         }
         throw localThrowable1;
      }

      if (!masked) {
         if (fos != null) {
            try {
               fos.close();
            } catch (Exception localException2) {
            }
         }
         // After a successful write, the alias and the absolute file path are logged at warn
         // level.
         log.warn(SelfSignedKeyStoreUtil.stringTable[8] + alias + SelfSignedKeyStoreUtil.stringTable[7] + fout.getAbsoluteFile().getAbsolutePath());
         // An expired or not-yet-valid certificate is still stored, and the problem is only
         // reported as a warning.
         try {
            cert.checkValidity();
         } catch (CertificateExpiredException e) {
            log.warn(SelfSignedKeyStoreUtil.stringTable[3]);
         } catch (CertificateNotYetValidException e) {
            log.warn(SelfSignedKeyStoreUtil.stringTable[4]);
         }
      }
   }

   
   public static Certificate loadDefaultCertificate() throws NoSuchAlgorithmException, CertificateException, KeyStoreException, IOException {
      return loadCertificate(defaultAlias, getKeyStorePath());
   }

   public static Certificate loadCertificate(String alias, String filename) throws NoSuchAlgorithmException, CertificateException, IOException, KeyStoreException {
      return loadCertificateFromKeyStore(alias, filename, keyStorePassword);
   }
   
   
   public static Certificate loadCertificateFromKeyStore(String alias, String filename, String password) throws NoSuchAlgorithmException, CertificateException, IOException, KeyStoreException {
      KeyStore keyStore = KeyStore.getInstance(keyStoreType);
      File fin = new File(filename);
      // A wrong password makes load throw an IOException.
      keyStore.load(new FileInputStream(fin), password.toCharArray());
      // KeyStore.getCertificate gives null when the alias is absent, so callers must handle a null
      // result.
      Certificate cert = keyStore.getCertificate(alias);
      return cert;
   }

   
   public static void verifyDefaultKeyEntry() throws InvalidKeyException, NoSuchAlgorithmException, CertificateException, KeyStoreException, UnrecoverableKeyException, SignatureException, InvalidKeySpecException, NoSuchProviderException, IOException, ActivationException {
      verifyKeyEntry(defaultAlias, getKeyStorePath());
   }

   
   public static void verifyKeyEntry(String alias, String filename) throws NoSuchAlgorithmException, CertificateException, IOException, KeyStoreException, UnrecoverableKeyException, InvalidKeyException, SignatureException, InvalidKeySpecException, NoSuchProviderException, ActivationException {
      verifyKeyEntryWithPassword(alias, filename, keyStorePassword);
   }

   
   public static void verifyKeyEntryWithPassword(String alias, String filename, String password) throws NoSuchAlgorithmException, CertificateException, IOException, KeyStoreException, UnrecoverableKeyException, InvalidKeyException, SignatureException, InvalidKeySpecException, NoSuchProviderException, ActivationException {
      
      boolean masked = RsaKeyUtil.altPathEnabled;
      
      KeyStore keyStore = KeyStore.getInstance(keyStoreType);
      File fin = new File(filename);
      FileInputStream fis = new FileInputStream(fin);
      try {

         if (!masked)
            keyStore.load(fis, password.toCharArray());
      } catch (Throwable localThrowable1) {
         if (fis != null) {
            try {
               fis.close();
            } catch (Exception localException1) {
            }
         }
         throw localThrowable1;
      }
      if (!masked)
         if (fis != null) {
            try {
               fis.close();
            } catch (Exception localException) {
            }
         }
      // The certificate and key are read under the same alias, and the key is unlocked with the
      // same password as the store.
      X509Certificate cert = (X509Certificate)keyStore.getCertificate(alias);

      PrivateKey key = (PrivateKey)keyStore.getKey(alias, password.toCharArray());
      // Throws SignatureException when the stored key no longer matches the public key in the
      // stored certificate.
      verifyKeyMatchesCertificate(cert, key);
   }

   
   public static void verifyKeyMatchesCertificate(X509Certificate cert, PrivateKey privateKey) throws SignatureException, ActivationException {
      // The public key is rebuilt from the private key by RsaKeyUtil and compared by equals with
      // the certificate's key, so a certificate issued for another key pair is rejected.
      PublicKey publicKey = RsaKeyUtil.derivePublicKey(privateKey);
      if (!publicKey.equals(cert.getPublicKey()))
         throw new SignatureException(SelfSignedKeyStoreUtil.stringTable[14]);
   }

   
   public static X509Certificate createSelfSignedCertificate(PublicKey publicKey, PrivateKey privateKey)
            throws Exception {
      return createSelfSignedCertificateForSubject(publicKey, privateKey, null);
   }
   
   public static X509Certificate createSelfSignedCertificateForSubject(PublicKey publicKey, PrivateKey privateKey, String subject)
            throws Exception {

      boolean masked = RsaKeyUtil.altPathEnabled;
      

      // A version 1 generator is used, so the certificate carries no extensions.
      X509V1CertificateGenerator certGen = new X509V1CertificateGenerator();
      // The issuer name starts with entry 9; when a subject is given and altPathEnabled is false,
      // it adds entry 13, the subject and entry 11, so subject host1 gives entry 9 + entry 13 +
      // host1 + entry 11.
      StringBuilder sb = new StringBuilder().append(stringTable[9]);
      String temp = subject;
      if (!masked) {
         temp  = ((subject != null) ? (stringTable[13]+subject+stringTable[11]) : "");
      }
      String dn = sb.append(temp).toString();
     
      // The subject name is built the same way from entry 12 and entry 13, but without the
      // trailing entry 11.
      sb = new StringBuilder().append(stringTable[12]);
      temp = subject;
      if (!masked) {
         temp = ((subject != null) ? (stringTable[13] + subject) : "");
      }
      String sn = sb.append(temp).toString();
     
      // The serial is the low 32 bits of the current time in milliseconds, read as a signed int
      // and made non-negative; for example, 4294967301 ms truncates to 5. Two certificates made in
      // the same millisecond get the same serial.
      certGen.setSerialNumber(BigInteger.valueOf((int)Calendar.getInstance().getTimeInMillis()).abs());
      certGen.setIssuerDN(new X509Principal(dn));

      Calendar c = Calendar.getInstance();
      // Calendar field 1 is YEAR, so validity starts one year before now and ends 100 years after,
      // and checkValidity below passes at once.
      c.add(1, -1);
      certGen.setNotBefore(c.getTime());

      c = Calendar.getInstance();
      c.add(1, 100);
      certGen.setNotAfter(c.getTime());

      certGen.setSubjectDN(new X509Principal(sn));

      certGen.setPublicKey(publicKey);
      // The signature algorithm name comes from entry 10.
      certGen.setSignatureAlgorithm(SelfSignedKeyStoreUtil.stringTable[10]);

      // Signing with privateKey, whose public half is also the certificate's key, makes the
      // certificate self-signed.
      X509Certificate cert = certGen.generateX509Certificate(privateKey);
      
      // These checks throw if the generated certificate is not usable, for example when privateKey
      // does not belong to publicKey.
      cert.checkValidity();
      cert.verify(publicKey);

      return cert;
   }

   
   public static X509Certificate parseCertificate(String cert) throws CertificateException {
      // The certificate type comes from entry 2, and the cast throws ClassCastException if the
      // factory returns a certificate that is not X.509.
      X509Certificate c = (X509Certificate)decodeCertificate(cert, stringTable[2]);
      return c;
   }

   
   public static Certificate decodeCertificate(String certChain, String algorithm) throws CertificateException {
      boolean masked = RsaKeyUtil.altPathEnabled;
      
      CertificateFactory cf = CertificateFactory.getInstance(algorithm);
      ByteArrayInputStream bis = null;
      
      Certificate cert = null;
      try {
         // The text is turned into bytes in the platform default charset, and generateCertificate
         // reads only the first certificate, so any further certificates in certChain are ignored;
         // a parse failure throws CertificateException.
         bis = new ByteArrayInputStream(certChain.getBytes());
         cert = cf.generateCertificate(bis);
      } finally {
         if (masked || bis != null) {
            try {
               bis.close();
            } catch (Exception localException1) {
            }
         }
      }
      
      return cert;
   }

   public static String encodeCertificate(X509Certificate cert) throws CertificateEncodingException {
      // The MIME encoder breaks the Base64 text into 76-character lines joined by newlines, with
      // no trailing separator; a 900-byte certificate gives 1200 characters, which makes 15 full
      // lines and one line of 60.
      Base64.Encoder encoder = Base64.getMimeEncoder(76, "\n".getBytes());

      // The result is the begin marker, a newline, the Base64 body, a newline and the end marker,
      // with no final newline.
      StringBuffer certBuff = new StringBuffer(beginCertMarker).append("\n");
      certBuff.append(encoder.encodeToString(cert.getEncoded())).append("\n");
      certBuff.append(endCertMarker);
      return certBuff.toString();
   }
}
