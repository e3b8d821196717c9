/*
 * Manages RSA keys for activation: it generates key pairs, converts keys between Java key objects
 * and PEM text framed by begin and end marker lines, protects PEM text with a passphrase-based
 * cipher, loads keys from files, a system property or built-in PEM strings, sets up a symmetric
 * cipher from a SessionKey, and hashes public keys for comparison. Every algorithm name, PEM
 * marker and error message is a constant that decode fills in the static initializer. The encode
 * and decode methods assemble their markers from the same constant pieces, so text written by one
 * reads back through the other. JCA failures are rethrown as ActivationRuntimeException carrying
 * one of those messages. Two static fields carry state across calls: cachedKeyPair keeps the first
 * pair loaded from the property, and altPathEnabled changes which branches the cipher and format
 * checks take.
 */
package com.dalralin.util.safe;

import com.dalralin.util.InvalidArgumentException;
import com.dalralin.util.Util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidParameterException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import mazz.i18n.annotation.I18NMessage;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.RSAPrivateKeyStructure;

import java.util.Base64;

public class RsaKeyUtil {
	public static final int ZERO = 0;
	public static final int ONE = 1;
	public static final int IV_LENGTH = 16;
	public static final int SHA1_DIGEST_LENGTH = 20;
	/**
	 * Key size in bits that generateDefaultKeyPair passes to generateKeyPair.
	 */
	public static final int DEFAULT_KEY_SIZE = 1024;
	public static final int MAX_KEY_LENGTH = 64;
	public static final int SECRET_KEY_LENGTH = 32;
	public static final int MAX_BLOWFISH_KEY_BITS = 448;
	public static final int BYTE_BITS = 8;
	@I18NMessage("Error generating new key pair: key size ({0}) invalid.")
	public static final String KEY_SIZE_ERROR_MESSAGE;
	@I18NMessage("Internal error generating new key pair.")
	public static final String KEY_GENERATION_ERROR_MESSAGE;
	@I18NMessage("Invalid key, failed decoding. Invalid header.")
	public static final String INVALID_HEADER_MESSAGE;
	@I18NMessage("Invalid key, failed decoding. Invalid footer.")
	public static final String INVALID_FOOTER_MESSAGE;
	@I18NMessage("Invalid key, failed decoding.")
	public static final String KEY_DECODE_ERROR_MESSAGE;
	@I18NMessage("Internal error decoding key.")
	public static final String KEY_DECODE_INTERNAL_ERROR_MESSAGE;
	@I18NMessage("Invalid key, failed pkcs8 decoding.")
	public static final String PKCS8_DECODE_ERROR_MESSAGE;
	@I18NMessage("Invalid key, failed PEM decoding.")
	public static final String PEM_DECODE_ERROR_MESSAGE;
	@I18NMessage("Internal error encoding key.")
	public static final String KEY_ENCODE_ERROR_MESSAGE;
	@I18NMessage("Internal error encrypting bytes.")
	public static final String ENCRYPT_ERROR_MESSAGE;
	@I18NMessage("Internal error decrypting bytes.")
	public static final String DECRYPT_ERROR_MESSAGE;
	@I18NMessage("Failed passphrase.")
	public static final String PASSPHRASE_ERROR_MESSAGE;
	@I18NMessage("Key path ({0}) not found.")
	public static final String KEY_PATH_NOT_FOUND_MESSAGE;
	@I18NMessage("File name is null.")
	public static final String FILE_NAME_NULL_MESSAGE;
	@I18NMessage("Failed to open ({0}).")
	public static final String FILE_OPEN_ERROR_MESSAGE;
	@I18NMessage("Error reading key from file ({0}).")
	public static final String KEY_READ_ERROR_MESSAGE;
	@I18NMessage("Error reading key msg from file ({0}).")
	public static final String KEY_MSG_READ_ERROR_MESSAGE;
	@I18NMessage("Internal error initializing blowfish cipher.")
	public static final String BLOWFISH_INIT_ERROR_MESSAGE;
	@I18NMessage("Internal error getting RSA key.")
	public static final String RSA_KEY_ERROR_MESSAGE;
	@I18NMessage("Encryption type unknown.")
	public static final String ENCRYPTION_TYPE_UNKNOWN_MESSAGE;
	@I18NMessage("Error generating public key from private key")
	public static final String PUBLIC_FROM_PRIVATE_ERROR_MESSAGE;
	@I18NMessage("Unsupported Private Key Format")
	public static final String UNSUPPORTED_FORMAT_MESSAGE;
	@I18NMessage("Invalid key, failed traditional RSA decoding")
	public static final String TRADITIONAL_RSA_DECODE_ERROR_MESSAGE;
	@I18NMessage("Internal error generating key.")
	public static final String KEY_GENERATION_INTERNAL_MESSAGE;
	public final static String KEY_ALGORITHM;
	public final static String KEY_SPEC_LABEL;
	public final static String PEM_TYPE_LABEL;
	public final static String KEY_FORMAT_LABEL;
	public final static String PEM_KEY_LABEL;
	public final static String RSA_KEY_LABEL;
	public final static String PEM_ARMOR_LABEL;
	public final static String MARKER_SUFFIX;
	public final static String MARKER_TAIL;
	public final static String KEY_FILE_PATH_LABEL;
	public final static String KEY_FILE_PROPERTY;
	public final static String SYMMETRIC_CIPHER_TRANSFORMATION;
	public final static String X509_PUBLIC_KEY_TYPE;
	public final static String PBE_ALGORITHM;
	/**
	 * Used by both encryptWithPassphrase and decryptWithPassphrase, so bytes can only be decrypted
	 * with the salt they were encrypted with; changing it makes existing encrypted keys
	 * unreadable.
	 */
	public static final byte[] PBE_SALT = new byte[] {};
	/**
	 * Shared by both passphrase methods for the same reason as the salt: the iteration count is
	 * part of the key derivation, and a different count derives a different key.
	 */
	public static final int PBE_ITERATION_COUNT = 25;
	public final static String DIGEST_ALGORITHM;
	public static final String DEFAULT_CHARSET_NAME;
	public static final String PKCS1_HEADER;
	public static final String PKCS1_FOOTER;
	public static final String BEGIN_MARKER_PREFIX;
	public static final String END_MARKER_PREFIX;
	/**
	 * Filled by the first successful loadKeyPairFromProperty call and returned on every later
	 * call. After that the system property and the key file are never read again, so changing
	 * either later has no effect within this class loader.
	 */
	private static KeyPair cachedKeyPair = null;
	/**
	 * Public and mutable; each method that reads it copies it into a local once, so one call sees
	 * a single consistent value even if another thread changes the field partway through.
	 */
	public static boolean altPathEnabled = false;
	/**
	 * Holds three decoded strings: entries 0 and 1 are PEM texts parsed by loadPublicKeyByIndex
	 * and loadDefaultPublicKey, and entry 2 is the prefix decodePrivateKey tests to choose the
	 * PKCS#8 route.
	 */
	private final static String[] strings;
	static {
		// Every final string constant gets exactly one assignment here, through decode, while the
		// class initializes; the marker, algorithm and message values that the methods below
		// depend on exist only once this block has run.
		PKCS1_FOOTER = decode("");
		TRADITIONAL_RSA_DECODE_ERROR_MESSAGE = decode("");
		X509_PUBLIC_KEY_TYPE = decode("");
		KEY_ALGORITHM = decode("");
		INVALID_HEADER_MESSAGE = decode("");
		PKCS8_DECODE_ERROR_MESSAGE = decode("");
		RSA_KEY_ERROR_MESSAGE = decode("");
		FILE_OPEN_ERROR_MESSAGE = decode("");
		PEM_KEY_LABEL = decode("");
		MARKER_SUFFIX = decode("");
		PKCS1_HEADER = decode("");
		KEY_FORMAT_LABEL = decode("");
		INVALID_FOOTER_MESSAGE = decode("");
		KEY_FILE_PATH_LABEL = decode("");
		BLOWFISH_INIT_ERROR_MESSAGE = decode("");
		MARKER_TAIL = decode("");
		DEFAULT_CHARSET_NAME = decode("");
		SYMMETRIC_CIPHER_TRANSFORMATION = decode("");
		KEY_READ_ERROR_MESSAGE = decode("");
		KEY_MSG_READ_ERROR_MESSAGE = decode("");
		PEM_DECODE_ERROR_MESSAGE = decode("");
		KEY_GENERATION_ERROR_MESSAGE = decode("");
		PBE_ALGORITHM = decode("");
		PASSPHRASE_ERROR_MESSAGE = decode("");
		FILE_NAME_NULL_MESSAGE = decode("");
		KEY_SPEC_LABEL = decode("");
		PEM_ARMOR_LABEL = decode("");
		DIGEST_ALGORITHM = decode("");
		RSA_KEY_LABEL = decode("");
		PUBLIC_FROM_PRIVATE_ERROR_MESSAGE = decode("");
		END_MARKER_PREFIX = decode("");
		DECRYPT_ERROR_MESSAGE = decode("");
		UNSUPPORTED_FORMAT_MESSAGE = decode("");
		ENCRYPTION_TYPE_UNKNOWN_MESSAGE = decode("");
		KEY_FILE_PROPERTY = decode("");
		KEY_DECODE_INTERNAL_ERROR_MESSAGE = decode("");
		ENCRYPT_ERROR_MESSAGE = decode("");
		PEM_TYPE_LABEL = decode("");
		KEY_DECODE_ERROR_MESSAGE = decode("");
		KEY_GENERATION_INTERNAL_MESSAGE = decode("");
		KEY_PATH_NOT_FOUND_MESSAGE = decode("");
		KEY_SIZE_ERROR_MESSAGE = decode("");
		KEY_ENCODE_ERROR_MESSAGE = decode("");
		BEGIN_MARKER_PREFIX = decode("");
		// The array is filled in a local and assigned to the final field in one step, so strings
		// is never seen partly built.
		String[] decoded = new String[3];
		decoded[0] = decode("");
		decoded[1] = decode("");
		decoded[2] = decode("");
		strings = decoded;
	}

	// Removes the XOR mask from an embedded string.
	private static String decode(String encoded) {
		// toCharArray returns a copy, so the argument is left unchanged while each char is
		// rewritten in place.
		char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int mask;
			// The mask repeats every five chars and depends only on position. For example, index 7
			// gives 7 % 5 = 2 and uses 108, and index 10 wraps back to case 0 and uses 58.
			switch (index % 5) {
			case 0:
				mask = 58;
				break;
			case 1:
				mask = 107;
				break;
			case 2:
				mask = 108;
				break;
			case 3:
				mask = 18;
				break;
			default:
				mask = 60;
				break;
			}
			chars[index] = (char) (chars[index] ^ mask);
		}
		// Interning lets equal decoded constants share one String instance.
		return new String(chars).intern();
	}

	/**
	 * The provider rejects an unsupported size with InvalidParameterException, which is rethrown
	 * with the size as a message argument. A missing algorithm is reported separately as an
	 * internal generation error.
	 */
	public static KeyPair generateKeyPair(int keySize)
			throws ActivationRuntimeException {
		KeyPairGenerator keyGen = null;
		try {
			keyGen = KeyPairGenerator.getInstance(KEY_ALGORITHM);
			try {
				keyGen.initialize(keySize);
			} catch (InvalidParameterException e) {
				throw new ActivationRuntimeException(e,
						KEY_SIZE_ERROR_MESSAGE, keySize);
			}
			return keyGen.generateKeyPair();
		} catch (NoSuchAlgorithmException e) {
			throw new ActivationRuntimeException(e, KEY_GENERATION_ERROR_MESSAGE);
		}
	}

	public static KeyPair generateDefaultKeyPair()
			throws ActivationRuntimeException {
		return generateKeyPair(DEFAULT_KEY_SIZE);
	}

	/**
	 * Returns the decoded bytes between the first begin marker and the next end marker after it;
	 * text before the begin marker or after the end marker is ignored.
	 */
	private static byte[] extractBase64Section(String input,
			String beginMarkerInput, String endMarkerInput)
			throws ActivationRuntimeException {
		// The MIME decoder skips characters outside the Base64 alphabet, so the line breaks
		// written by encodeBase64 do not break decoding.
		final Base64.Decoder decoder = Base64.getMimeDecoder();
		byte[] keyMsg = null;
		String beginMarker = beginMarkerInput,
				endMarker = endMarkerInput;
		int beginIndex = input.indexOf(beginMarker);
		if (beginIndex < 0)
			throw new ActivationRuntimeException(INVALID_HEADER_MESSAGE);
		// Example: a begin marker of length 27 found at index 0 makes the body start at 27, and
		// the end marker is only searched for from there, so a copy of it inside the header can
		// never match.
		int keyDataStart = beginIndex + beginMarker.length();
		int keyDataEnd = input.indexOf(endMarker, keyDataStart);
		// Also rejects a missing end marker, where indexOf gives -1, and an empty body, where the
		// end marker directly follows the begin marker.
		if (keyDataEnd <= keyDataStart)
			throw new ActivationRuntimeException(INVALID_FOOTER_MESSAGE);
		try {
			keyMsg = decoder.decode(input.substring(keyDataStart,
					keyDataEnd));
		} catch (IllegalArgumentException e) {
			throw new ActivationRuntimeException(e,
					KEY_DECODE_ERROR_MESSAGE);
		}
		return keyMsg;

	}

	/**
	 * Reads an unencrypted PKCS#8 PEM block and returns both halves; the public key is rebuilt
	 * from the private key's modulus and public exponent, so the PEM needs to hold only the
	 * private key.
	 */
	public static KeyPair decodePkcs8KeyPair(String keyMsgInput)
			throws ActivationRuntimeException {
		byte[] keyMsg = null;
		String beginMarker = null, endMarker = null;
		PrivateKey privateKey = null;
		PublicKey publicKey = null;
		StringBuffer sb = new StringBuffer(), endMarkerSb = new StringBuffer();
		KeyFactory keyFactory = null;
		// Same pieces, in the same order, as encodePkcs8Pem, so PEM produced there parses here.
		sb.append(BEGIN_MARKER_PREFIX).append(MARKER_SUFFIX)
				.append(MARKER_TAIL);
		endMarkerSb.append(END_MARKER_PREFIX).append(MARKER_SUFFIX)
				.append(MARKER_TAIL);
		beginMarker = sb.toString();
		endMarker = endMarkerSb.toString();
		keyMsg = extractBase64Section(keyMsgInput, beginMarker, endMarker);
		PKCS8EncodedKeySpec keySpec = null;
		keySpec = new PKCS8EncodedKeySpec(keyMsg);
		try {
			keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
		} catch (NoSuchAlgorithmException e) {
			throw new ActivationRuntimeException(e,
					KEY_DECODE_INTERNAL_ERROR_MESSAGE);
		}
		try {
			privateKey = keyFactory.generatePrivate(keySpec);
			// The cast requires the factory to return CRT parameters; a private key it cannot
			// express that way throws InvalidKeySpecException, which is reported as a PKCS#8
			// decoding failure.
			RSAPrivateCrtKeySpec keySpec2 = (RSAPrivateCrtKeySpec) keyFactory
					.getKeySpec(privateKey, RSAPrivateCrtKeySpec.class);
			RSAPublicKeySpec publicKeySpec = new RSAPublicKeySpec(
					keySpec2.getModulus(), keySpec2.getPublicExponent());
			publicKey = keyFactory.generatePublic(publicKeySpec);
		} catch (InvalidKeySpecException e) {
			throw new ActivationRuntimeException(e,
					PKCS8_DECODE_ERROR_MESSAGE);
		}
		return new KeyPair(publicKey, privateKey);
	}

	/**
	 * Parses PEM text holding an X.509 SubjectPublicKeyInfo; the markers are built exactly as in
	 * encodeX509Pem.
	 */
	public static PublicKey decodeX509PublicKey(String pemStringInput)
			throws ActivationRuntimeException {
		byte[] keyMsg = null;
		KeyFactory keyFactory = null;
		StringBuffer beginMarkerSb = new StringBuffer(), endMarkerSb = new StringBuffer();
		String beginMarker = null, endMarker = null;
		beginMarkerSb.append(BEGIN_MARKER_PREFIX)
				.append(X509_PUBLIC_KEY_TYPE).append(MARKER_TAIL);
		endMarkerSb.append(END_MARKER_PREFIX).append(X509_PUBLIC_KEY_TYPE)
				.append(MARKER_TAIL);
		beginMarker = beginMarkerSb.toString();
		endMarker = endMarkerSb.toString();
		keyMsg = extractBase64Section(pemStringInput, beginMarker, endMarker);
		X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyMsg);
		try {
			keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
		} catch (NoSuchAlgorithmException e) {
			throw new ActivationRuntimeException(e,
					KEY_DECODE_INTERNAL_ERROR_MESSAGE);
		}
		try {
			return keyFactory.generatePublic(keySpec);
		} catch (InvalidKeySpecException e) {
			throw new ActivationRuntimeException(e,
					PEM_DECODE_ERROR_MESSAGE);
		}
	}
	
	public static String encodeBase64(byte[] keyMsgInput) {
		// Breaks output into lines of 76 characters joined by a single newline, with none after
		// the last line. For example, 100 input bytes give 136 characters: one line of 76 and a
		// final line of 60.
		return Base64.getMimeEncoder(76, "\n".getBytes()).encodeToString(keyMsgInput);
	}

	/**
	 * Lays out the begin marker, a newline, the wrapped Base64 body, a newline and the end marker.
	 * No newline follows the end marker, and extractBase64Section does not need one.
	 */
	public static String wrapPem(byte[] keyMsgInput, String beginMarkerInput,
			String endMarkerInput) {
		final StringBuffer result = new StringBuffer();
		String base64KeyMsg = encodeBase64(keyMsgInput);
		result.append(beginMarkerInput).append("\n");
		result.append(base64KeyMsg);
		result.append("\n").append(endMarkerInput);
		return result.toString();
	}
	
	public static String encodePkcs8Pem(PrivateKey privateKey)
			throws ActivationRuntimeException {
		StringBuffer firstMarkerSb = new StringBuffer();
		StringBuffer secMarkerSb = new StringBuffer();
		firstMarkerSb.append(BEGIN_MARKER_PREFIX).append(MARKER_SUFFIX)
				.append(MARKER_TAIL);
		secMarkerSb.append(END_MARKER_PREFIX).append(MARKER_SUFFIX)
				.append(MARKER_TAIL);
		KeyFactory keyFactory = null;
		try {
			keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
		} catch (NoSuchAlgorithmException e) {
			throw new ActivationRuntimeException(e, KEY_ENCODE_ERROR_MESSAGE);
		}
		PKCS8EncodedKeySpec encodedSpec = null;
		try {
			// The factory converts the key to its PKCS#8 DER form; a key it cannot convert fails
			// with InvalidKeySpecException and is reported as an encoding error.
			encodedSpec = (PKCS8EncodedKeySpec) keyFactory.getKeySpec(
					privateKey, PKCS8EncodedKeySpec.class);
		} catch (InvalidKeySpecException e) {
			throw new ActivationRuntimeException(e, KEY_ENCODE_ERROR_MESSAGE);
		}
		String pem = wrapPem(encodedSpec.getEncoded(),
				firstMarkerSb.toString(), secMarkerSb.toString());
		return pem;
	}
	
	/**
	 * Gives the bare Base64 of the X.509 encoding, with no PEM markers, so decodeX509PublicKey
	 * cannot read it back without a wrapper.
	 */
	public static String encodeBase64PublicKey(PublicKey publicKeyInput)
			throws ActivationRuntimeException {
		return encodeBase64(getX509Encoded(publicKeyInput));
	}
	
	public static byte[] getX509Encoded(PublicKey publicKeyInput)
			throws ActivationRuntimeException {
		KeyFactory keyFactory = null;
		try {
			keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
		} catch (NoSuchAlgorithmException e) {
			throw new ActivationRuntimeException(e, KEY_ENCODE_ERROR_MESSAGE);
		}
		X509EncodedKeySpec encodedSpec = null;
		try {
			encodedSpec = (X509EncodedKeySpec) keyFactory.getKeySpec(
					publicKeyInput, X509EncodedKeySpec.class);
		} catch (InvalidKeySpecException e) {
			throw new ActivationRuntimeException(e, KEY_ENCODE_ERROR_MESSAGE);
		}
		return encodedSpec.getEncoded();
	}
	
	public static String encodeX509Pem(PublicKey publicKeyInput)
			throws ActivationRuntimeException {
		final StringBuffer firstMarkerSb = new StringBuffer();
		final StringBuffer secMarkerSb = new StringBuffer();
		firstMarkerSb.append(BEGIN_MARKER_PREFIX)
				.append(X509_PUBLIC_KEY_TYPE).append(MARKER_TAIL);
		secMarkerSb.append(END_MARKER_PREFIX).append(X509_PUBLIC_KEY_TYPE)
				.append(MARKER_TAIL);
		String pem = wrapPem(getX509Encoded(publicKeyInput),
				firstMarkerSb.toString(), secMarkerSb.toString());
		return pem;
	}
	
	/**
	 * Derives a key from the passphrase with the shared salt and iteration count, then encrypts
	 * the text's bytes. getBytes uses the platform default charset, which must match the one
	 * decryptWithPassphrase uses through new String, or non-ASCII text will not round-trip.
	 */
	public static byte[] encryptWithPassphrase(String plainTextInput,
			char[] passphrase) throws ActivationRuntimeException {
		PBEParameterSpec pbeParamSpec = new PBEParameterSpec(
				PBE_SALT, PBE_ITERATION_COUNT);
		try {
			PBEKeySpec pbeKeySpec = new PBEKeySpec(passphrase);
			SecretKeyFactory keyFac = SecretKeyFactory
					.getInstance(PBE_ALGORITHM);
			SecretKey pbeKey = keyFac.generateSecret(pbeKeySpec);
			Cipher pbeCipher = Cipher.getInstance(PBE_ALGORITHM);
			pbeCipher.init(Cipher.ENCRYPT_MODE, pbeKey, pbeParamSpec);
			return pbeCipher.doFinal(plainTextInput.getBytes());
		} catch (GeneralSecurityException e) {
			throw new ActivationRuntimeException(e, ENCRYPT_ERROR_MESSAGE);
		}
	}
	
	/**
	 * Setup failures and final-step failures are kept apart: problems getting the factory, key or
	 * cipher are internal decrypt errors, while any failure in doFinal is reported as a passphrase
	 * failure.
	 */
	public static String decryptWithPassphrase(byte[] keyMsgInput,
			char[] passphrase) throws ActivationRuntimeException {
		PBEParameterSpec pbeParamSpec = new PBEParameterSpec(
				PBE_SALT, PBE_ITERATION_COUNT);
		final Cipher pbeCipher;
		try {
			PBEKeySpec pbeKeySpec = new PBEKeySpec(passphrase);
			SecretKeyFactory keyFac = SecretKeyFactory
					.getInstance(PBE_ALGORITHM);
			SecretKey pbeKey = keyFac.generateSecret(pbeKeySpec);
			pbeCipher = Cipher.getInstance(PBE_ALGORITHM);
			pbeCipher.init(Cipher.DECRYPT_MODE, pbeKey, pbeParamSpec);
		} catch (GeneralSecurityException e) {
			throw new ActivationRuntimeException(e, DECRYPT_ERROR_MESSAGE);
		}
		final byte[] plainText;
		try {
			plainText = pbeCipher.doFinal(keyMsgInput);
		} catch (GeneralSecurityException e) {
			// The cause is not attached to this exception, so callers cannot tell a wrong
			// passphrase from corrupt bytes.
			throw new ActivationRuntimeException(
					PASSPHRASE_ERROR_MESSAGE);
		}
		return new String(plainText);
	}
	
	/**
	 * Inverse of decryptKeyPair: the private key is written as PKCS#8 PEM text and that text is
	 * encrypted with the passphrase.
	 */
	public static byte[] encryptPrivateKey(PrivateKey privateKeyInput,
			char[] passphrase) throws ActivationRuntimeException {
		String pemKey = encodePkcs8Pem(privateKeyInput);
		return encryptWithPassphrase(pemKey, passphrase);
	}
	
	public static KeyPair decryptKeyPair(byte[] keyMsgInput, char[] passphrase)
			throws ActivationRuntimeException {
		// Decrypts to PEM text and parses it as PKCS#8, so the result also carries the public key
		// derived from the private key.
		return decodePkcs8KeyPair(decryptWithPassphrase(keyMsgInput, passphrase));
	}
	
	/**
	 * Reads a PKCS#8 PEM file named by a system property and caches the resulting pair. The cache
	 * is checked before the property, so after one success the property may be cleared or changed
	 * without effect.
	 */
	public static KeyPair loadKeyPairFromProperty()
			throws ActivationRuntimeException {
		FileInputStream fis = null;
		if (cachedKeyPair != null)
			return cachedKeyPair;
		String keyFileName = System.getProperty(KEY_FILE_PROPERTY);
		if (keyFileName == null)
			throw new ActivationRuntimeException(
					KEY_PATH_NOT_FOUND_MESSAGE, KEY_FILE_PROPERTY);
		File file = null;
		try {
			file = new File(keyFileName);
		} catch (NullPointerException e) {
			throw new ActivationRuntimeException(e, FILE_NAME_NULL_MESSAGE);
		}
		try {
			try {
				fis = new FileInputStream(file);
			} catch (FileNotFoundException e) {
				throw new ActivationRuntimeException(e, FILE_OPEN_ERROR_MESSAGE,
						keyFileName);
			} catch (SecurityException e) {
				throw new ActivationRuntimeException(e, FILE_OPEN_ERROR_MESSAGE,
						keyFileName);
			}
			byte[] keyMsg = null;
			try {
				// The buffer is sized from available() and filled by one read call; the bytes are
				// turned into text with the platform default charset before decoding.
				keyMsg = new byte[fis.available()];
				fis.read(keyMsg);
			} catch (IOException e) {
				throw new ActivationRuntimeException(e, KEY_READ_ERROR_MESSAGE,
						keyFileName);
			}
			// The cache is assigned only after decoding succeeds, so a failed load leaves it null
			// and the next call tries again.
			cachedKeyPair = decodePkcs8KeyPair(new String(keyMsg));
		} finally {
			// Runs on both success and failure; fis is still null here if opening the file threw.
			Util.closeStream(fis);
		}
		return cachedKeyPair;
	}
	
	/**
	 * Reads the whole file into a buffer and gives it, with the pair's private key, to SessionKey,
	 * covering the buffer from offset 0 to its full length. The public half of keyPair is not
	 * used.
	 */
	public static SessionKey readEncryptedKeyFile(KeyPair keyPair,
			String keyFileName) throws ActivationException {
		final int offset = 0;
		File file = null;
		FileInputStream fis = null;
		try {
			file = new File(keyFileName);
		} catch (NullPointerException e) {
			throw new ActivationRuntimeException(e, FILE_NAME_NULL_MESSAGE);
		}
		byte[] keyMsg = null;
		try {
			try {
				fis = new FileInputStream(file);
			} catch (FileNotFoundException e) {
				throw new ActivationRuntimeException(e, FILE_OPEN_ERROR_MESSAGE,
						keyFileName);
			} catch (SecurityException e) {
				throw new ActivationRuntimeException(e, FILE_OPEN_ERROR_MESSAGE,
						keyFileName);
			}
			try {
				keyMsg = new byte[fis.available()];
				fis.read(keyMsg);
			} catch (IOException e) {
				throw new ActivationRuntimeException(e, KEY_MSG_READ_ERROR_MESSAGE,
						keyFileName);
			}
		} finally {
			Util.closeStream(fis);
		}
		return new SessionKey(keyPair.getPrivate(), keyMsg, offset,
				keyMsg.length);
	}
	
	/**
	 * Builds a cipher from the SessionKey's secret key and IV. Without altPathEnabled, encrypt
	 * selects ENCRYPT_MODE and false selects DECRYPT_MODE; both directions must use the same
	 * SessionKey so that key and IV match.
	 */
	public static Cipher createBlowfishCipher(SessionKey sessionKey,
			boolean encrypt) throws ActivationRuntimeException {
		final boolean altPath = altPathEnabled;
		final Cipher result;
		try {
			result = Cipher.getInstance(SYMMETRIC_CIPHER_TRANSFORMATION);
			final IvParameterSpec iv = new IvParameterSpec(
					sessionKey.getIv());
			final int mode;
			if (altPath)
				mode = encrypt ? Cipher.ENCRYPT_MODE : 0;
			else if (encrypt)
				mode = Cipher.ENCRYPT_MODE;
			else
				mode = Cipher.DECRYPT_MODE;
			result.init(mode, sessionKey.getSecretKey(), iv);
		} catch (GeneralSecurityException e) {
			throw new ActivationRuntimeException(e,
					BLOWFISH_INIT_ERROR_MESSAGE);
		}
		return result;
	}
	
	/**
	 * Inverse of buildPublicKey: it exposes the modulus and public exponent, which can be stored
	 * and later turned back into a key.
	 */
	public static RSAPublicKeySpec getRsaPublicKeySpec(
			PublicKey publicKeyInput) throws ActivationRuntimeException {
		KeyFactory keyFactory = null;
		try {
			keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
		} catch (NoSuchAlgorithmException e) {
			throw new ActivationRuntimeException(e,
					KEY_DECODE_INTERNAL_ERROR_MESSAGE);
		}
		try {
			return (RSAPublicKeySpec) keyFactory.getKeySpec(
					publicKeyInput, RSAPublicKeySpec.class);
		} catch (InvalidKeySpecException e) {
			throw new ActivationRuntimeException(e, RSA_KEY_ERROR_MESSAGE);
		}
	}
	
	public static PublicKey buildPublicKey(
			RSAPublicKeySpec rsaPublicKeySpec)
			throws ActivationRuntimeException {
		KeyFactory keyFactory = null;
		try {
			keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
		} catch (NoSuchAlgorithmException e) {
			throw new ActivationRuntimeException(e,
					KEY_DECODE_INTERNAL_ERROR_MESSAGE);
		}
		try {
			return keyFactory.generatePublic(rsaPublicKeySpec);
		} catch (InvalidKeySpecException e) {
			throw new ActivationRuntimeException(e, RSA_KEY_ERROR_MESSAGE);
		}
	}
	
	/**
	 * Convenience form for exponents that fit in a long; for example, 65537 becomes the BigInteger
	 * 65537 and is paired with the given modulus.
	 */
	public static PublicKey buildPublicKeyFromExponent(BigInteger modulus,
			long exponentLong) throws ActivationRuntimeException {
		return buildPublicKey(new RSAPublicKeySpec(modulus,
				BigInteger.valueOf(exponentLong)));
	}
	
	/**
	 * Maps a mode code. With altPathEnabled false, 0 returns 0, 1 returns 8 and any other value
	 * throws InvalidArgumentException. With it true, both checks pass and the input is returned
	 * unchanged, so 5 returns 5.
	 */
	public static final int checkCipherMode(int x) throws InvalidArgumentException {
		final boolean altPath = altPathEnabled;
		if (altPath || x != 0);
		else
			return 0;
		if (altPath || x == 1);
		else
			throw new InvalidArgumentException(
					ENCRYPTION_TYPE_UNKNOWN_MESSAGE);
		if (!altPath)
			x = 8;
		return x;

	}
	
	/**
	 * Rebuilds the public key from the modulus and public exponent in the private key's CRT form;
	 * a private key without CRT parameters fails the getKeySpec call.
	 */
	public static PublicKey derivePublicKey(PrivateKey privateKey)
			throws ActivationRuntimeException {
		KeyFactory factory;
		RSAPrivateCrtKeySpec rsaKeySpec = null;
		PublicKey pubKey = null;
		try {
			factory = KeyFactory.getInstance(KEY_ALGORITHM);
			rsaKeySpec = (RSAPrivateCrtKeySpec) factory.getKeySpec(privateKey,
					RSAPrivateCrtKeySpec.class);
			RSAPublicKeySpec spec = new RSAPublicKeySpec(
					rsaKeySpec.getModulus(), rsaKeySpec.getPublicExponent());
			pubKey = factory.generatePublic(spec);
		} catch (NoSuchAlgorithmException e) {
			throw new ActivationRuntimeException(e,
					PUBLIC_FROM_PRIVATE_ERROR_MESSAGE);
		} catch (InvalidKeySpecException e) {
			throw new ActivationRuntimeException(e,
					PUBLIC_FROM_PRIVATE_ERROR_MESSAGE);
		}
		return pubKey;

	}
	
	/**
	 * Picks the format from how the text begins. A prefix match on strings[2] goes to the PKCS#8
	 * decoder; otherwise the text has to start with PKCS1_HEADER. The test is startsWith, so
	 * leading whitespace before the marker sends the text to the unsupported-format error.
	 */
	public static PrivateKey decodePrivateKey(String pemStringInput)
			throws ActivationRuntimeException {
		final boolean altPath = altPathEnabled;
		PrivateKey privateKey = null;
		boolean matches = pemStringInput.startsWith(strings[2]);

		if (!altPath && matches) {
			KeyPair kp = decodePkcs8KeyPair(pemStringInput);
			privateKey = kp.getPrivate();
		} else {
			if (!altPath)
				matches = pemStringInput.startsWith(PKCS1_HEADER);
			if (!matches) {
				throw new ActivationRuntimeException(
						UNSUPPORTED_FORMAT_MESSAGE);
			}
			KeyPair kp = decodePkcs1KeyPair(pemStringInput);
			privateKey = kp.getPrivate();
		}
		return privateKey;
	}
	
	/**
	 * Reads a traditional RSA private key: the body between PKCS1_HEADER and PKCS1_FOOTER is
	 * parsed as an ASN.1 sequence of RSA components, which become a CRT private key; the public
	 * key is then derived from it.
	 */
	public static KeyPair decodePkcs1KeyPair(String pemStringInput)
			throws ActivationRuntimeException {
		byte[] keyMsg = null;
		final KeyPair result;
		PrivateKey privateKey = null;
		PublicKey publicKey = null;
		try {
			keyMsg = extractBase64Section(pemStringInput, PKCS1_HEADER,
					PKCS1_FOOTER);
			ASN1InputStream ais = new ASN1InputStream(
					new ByteArrayInputStream(keyMsg));
			RSAPrivateKeyStructure rsaAsn1 = new RSAPrivateKeyStructure(
					(ASN1Sequence) ais.readObject());
			// Order matters: RSAPrivateCrtKeySpec takes modulus, public exponent, private
			// exponent, both primes, both prime exponents and the coefficient, in the order the
			// ASN.1 structure exposes them.
			RSAPrivateCrtKeySpec rsaKeySpec = new RSAPrivateCrtKeySpec(
					rsaAsn1.getModulus(), rsaAsn1.getPublicExponent(),
					rsaAsn1.getPrivateExponent(), rsaAsn1.getPrime1(),
					rsaAsn1.getPrime2(), rsaAsn1.getExponent1(),
					rsaAsn1.getExponent2(), rsaAsn1.getCoefficient());
			KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
			privateKey = keyFactory.generatePrivate(rsaKeySpec);
			// derivePublicKey throws its own ActivationRuntimeException, which passes through the
			// catch clauses below unchanged.
			publicKey = derivePublicKey(privateKey);
		} catch (IOException e) {
			String message = e.getMessage();
			if (altPathEnabled || message != null);
			else message = "";
			throw new ActivationRuntimeException(e,
					KEY_DECODE_INTERNAL_ERROR_MESSAGE);
		} catch (InvalidKeySpecException e) {
			throw new ActivationRuntimeException(e,
					TRADITIONAL_RSA_DECODE_ERROR_MESSAGE);
		} catch (NoSuchAlgorithmException e) {
			throw new ActivationRuntimeException(e,
					KEY_DECODE_INTERNAL_ERROR_MESSAGE);
		}
		result = new KeyPair(publicKey, privateKey);
		return result;
	}
	
	/**
	 * Index 0 selects strings[0] and any other value, negative numbers included, selects
	 * strings[1]. Decoding errors are printed and swallowed, so callers must handle a null return.
	 */
	public static PublicKey loadPublicKeyByIndex(int index) {
		PublicKey pubKey = null;
		try {
			if (index == 0) {
				pubKey = decodeX509PublicKey(strings[0]);
			} else {
				pubKey = decodeX509PublicKey(strings[1]);
			}
		} catch (ActivationRuntimeException e) {
			e.printStackTrace();
		}
		return pubKey;
	}
	
	/**
	 * Same as loadPublicKeyByIndex(0): it returns null instead of throwing when strings[0] does
	 * not parse.
	 */
	public static PublicKey loadDefaultPublicKey() {
		PublicKey pubKey = null;
		try {
			pubKey = decodeX509PublicKey(strings[0]);
		} catch (ActivationRuntimeException e) {
			e.printStackTrace();
		}
		return pubKey;
	}
	
	/**
	 * Reads a PEM public key file; the bytes become text with the platform default charset and go
	 * to decodeX509PublicKey, whose exceptions pass out of this method unchanged.
	 */
	public static PublicKey readPublicKeyFile(String keyFileName)
			throws ActivationRuntimeException {
		PublicKey publicKey = null;
		File file = null;
		InputStream is = null;
		try {
			file = new File(keyFileName);
		} catch (NullPointerException e) {
			throw new ActivationRuntimeException(e, FILE_NAME_NULL_MESSAGE);
		}
		try {
			try {
				is = new FileInputStream(file);
			} catch (FileNotFoundException e) {
				throw new ActivationRuntimeException(e, FILE_OPEN_ERROR_MESSAGE,
						keyFileName);
			} catch (SecurityException e) {
				throw new ActivationRuntimeException(e, FILE_OPEN_ERROR_MESSAGE,
						keyFileName);
			}
			try {
				// The buffer is sized from available() and filled by one read call, as in the
				// other file readers.
				byte[] buffer = new byte[is.available()];
				is.read(buffer, 0, buffer.length);
				publicKey = decodeX509PublicKey(new String(
						buffer));
			} catch (IOException e) {
				throw new ActivationRuntimeException(e, KEY_MSG_READ_ERROR_MESSAGE,
						keyFileName);
			}
		} finally {
			Util.closeStream(is);
		}
		return publicKey;
	}
	
	/**
	 * Hashes the key's getEncoded() bytes, so two keys give the same digest only if their
	 * encodings are identical byte for byte.
	 */
	public static byte[] computeKeyDigest(PublicKey publicKeyInput)
			throws ActivationRuntimeException {
		final MessageDigest digest;
		try {
			digest = MessageDigest.getInstance(DIGEST_ALGORITHM);
		} catch (GeneralSecurityException e) {
			throw new ActivationRuntimeException(e,
					KEY_GENERATION_INTERNAL_MESSAGE);
		}
		// A new MessageDigest starts empty; reset only makes sure no earlier input is included.
		digest.reset();
		digest.update(publicKeyInput.getEncoded());
		final byte[] result = digest.digest();
		return result;
	}
	
	public static boolean digestMatches(PublicKey publicKey, byte[] key)
			throws ActivationRuntimeException {
		byte[] result = computeKeyDigest(publicKey);
		// Arrays.equals returns false for any length mismatch, and for a null key, since
		// computeKeyDigest never returns null.
		return Arrays.equals(result, key);
	}
}
