/*
 * Makes sure a keystore under the config directory holds a key entry that passes verification with
 * the stored password, and rebuilds it as a self-signed keystore when it does not. It then builds
 * an Activation proxy over XML-RPC. activate() calls verifyCertificate() first, then opens a
 * client whose socket factory trusts only the decoded server public key and presents the keystore
 * at getCertPath(). The initialized flag is shared by all callers. Host and port come from system
 * properties, with defaults.
 */
package com.dalralin.util.safe;

import com.dalralin.GlobalUtil;
import com.dalralin.backup.server.facade.ServerException;
import com.dalralin.util.key.Activation;

import java.security.KeyPair;
import java.security.PublicKey;
import java.security.SignatureException;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

public class LicenseActivator {

	protected static Logger log;
	public static final String defaultHost;
	/**
	 * getPort falls back to this when the property is absent or does not parse as an integer.
	 */
	public static final int DEFAULT_PORT = 443;
	public static final String certFileName;
	public static final String publicKeyName;
	public static final String keystoreName;
	private static final String keyPassword;

    /**
     * Used when reporting a successful verification
     */
    @I18NMessage("License Activation Client: SSL Certificate verification was successful")
    public static final String successMessage;

    /**
     * Used when reporting a failed verification
     */
    @I18NMessage("License Activation Client: SSL Certificate verification failed: Certificate and Private Key do not match")
    public static final String mismatchMessage;

    /**
     * Used when there was an exception loading the keystore
     */
    @I18NMessage("License Activation Client: Error loading SSL Certificate")
    public static final String loadErrorMessage;
    
    @I18NMessage("License Activation Client: Generating Self-Signed SSL Certificate")
    public static final String generatingMessage;

    /**
     * Used when there was an exception initializing the keystore after a verification failure
     */
    @I18NMessage("License Activation Client: Error initializing SSL Certificate")
	public static final String initErrorMessage;
	
    private static final String keyAlgorithm;

    private static final String[] strings;
    
	static {
		keyPassword = decode("");
		generatingMessage = decode("");
		publicKeyName = decode("");
		mismatchMessage = decode("");
		initErrorMessage = decode("");
		loadErrorMessage = decode("");
		keystoreName = decode("");
		keyAlgorithm = decode("");
		successMessage = decode("");
		certFileName = decode("");
		defaultHost = decode("");

		// Index 0 is the host property name, 1 the encoded server public key, 2 the port property
		// name, and 3 the third argument to createClient.
		String [] decoded = new String[4];
		decoded[0] = decode("");
		decoded[1] = decode("");
		decoded[2] = decode("");
		decoded[3] = decode("");
		strings = decoded;
		
		log = LoggerFactory.getLogger(LicenseActivator.class);
	}

	/**
	 * Decodes an encoded string constant.
	 */
	private static String decode(String encoded)
	{
		// XORs each character with one of five keys, chosen by position modulo 5. For example,
		// index 7 gives 7 % 5 = 2, so the key is 38. Running it twice restores the input, and an
		// empty input yields an empty result.
		char [] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
			case 0: key = 25; break;
			case 1: key = 108; break;
			case 2: key = 38; break;
			case 3: key = 35; break;
			default: key = 19; break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	private static LicenseActivator instance;
	
	/**
	 * Volatile so a write by one thread is seen by other threads that call verifyCertificate.
	 */
	private static volatile boolean initialized = false;

    private LicenseActivator()
    {
    }

	/**
	 * Verification runs before the client is built, so the keystore is checked or regenerated
	 * before the socket factory reads it.
	 */
	public Activation activate() throws ServerException, ActivationException
	{
		verifyCertificate();

		XmlRpcProxyFactory proxyFactory = new XmlRpcProxyFactory(XmlRpcClientFactory.createClient(getHost(), getPort(), strings[3],
				XmlRpcClientFactory.createSocketFactory(
						new PublicKeyTrustManager(0, getPublicKey()),
						getCertPath(), keyPassword)));
		proxyFactory.setTimeout(1);
		return (Activation) proxyFactory.createProxy(Activation.class);
	}

	/**
	 * Verifies that the public/private key match.
	 */
	public static void verifyCertificate()
	{
		// With the alt path off, only the first call continues; it sets the flag and clears init,
		// so regeneration then depends only on the first check failing. With the alt path on, init
		// starts from the flag, so later calls regenerate even when the check passes.
		boolean init = initialized;
		if (!RsaKeyUtil.altPathEnabled)
		{
			if (init) return;
			initialized = true;
			init = false;
		}
		
		try
		{
			SelfSignedKeyStoreUtil.verifyKeyEntryWithPassword(publicKeyName, getCertPath(), keyPassword);
		}
		catch (Exception e)
		{
			// A failed check of any kind marks the keystore for rebuilding.
			init = true;
			log.warn(e, mismatchMessage);
		}
		
		if (init)
		{
			try
			{
				log.warn(generatingMessage);
				// The rebuilt keystore uses a key pair decoded from keyAlgorithm rather than one
				// generated here.
				KeyPair keyPair = RsaKeyUtil.decodePkcs8KeyPair(keyAlgorithm);
				SelfSignedKeyStoreUtil.createKeyStoreWithPassword(publicKeyName, getCertPath(), keyPair, keyPassword);
			}
			catch (Exception e)
			{
				log.error(e, initErrorMessage);
	        }
		}

		// The final check only logs its result: SignatureException is reported as a mismatch, and
		// any other exception as a load error. Nothing is thrown to the caller.
		try
		{
            SelfSignedKeyStoreUtil.verifyKeyEntryWithPassword(publicKeyName, getCertPath(), keyPassword);

			log.info(successMessage);
        }
		catch (SignatureException e)
		{
            log.error(mismatchMessage);
        }
		catch (Exception e)
		{
			log.error(e, loadErrorMessage);
		}
	}
		
	/**
	 * Gets the host at which API calls will be made
	 */
	public static String getHost()
	{
		return System.getProperty(strings[0], defaultHost);
	}

	/**
	 * Gets the port at which API calls will be made
	 */
	public static int getPort()
	{
		return Integer.getInteger(strings[2], DEFAULT_PORT);
	}

	/**
	 * Decodes the public key used to trust the activation server
	 */
	public static PublicKey getPublicKey() throws ActivationException
	{
		return RsaKeyUtil.decodeX509PublicKey(strings[1]);
	}
	
	/**
	 * Instance of Singleton Pattern
	 */
	public static class InstanceHolder
	{

		/**
		 * Built when InstanceHolder is first initialized, which happens on the first getInstance
		 * call.
		 */
		public static LicenseActivator INSTANCE = new LicenseActivator();
		public static boolean ready;	
	}
	
	/**
	 * Instance of Singleton Pattern
	 */
	public static LicenseActivator getInstance()
	{
		return InstanceHolder.INSTANCE;
	}
	
	/**
	 * Gets the path of the certificate keystore.
	 */
	public static String getCertPath()
	{
		// Plain concatenation with no separator added, so configDir needs its own trailing
		// separator.
		return GlobalUtil.configDir + certFileName;
	}

    public static int attempts;
}
