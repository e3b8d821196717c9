package com.dalralin.util.safe;

import java.io.File;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import org.apache.log4j.Logger;

public class CertificateStore
{
	private static Logger log;
	public static final String certDirProperty;
	private static final String[] strings;
	
	static {
		certDirProperty = decode("");

		String [] decoded = new String[10];
		decoded[0] = decode("");
		decoded[1] = decode("");
		decoded[2] = decode("");
		decoded[3] = decode("");
		decoded[4] = decode("");
		decoded[5] = decode("");
		decoded[6] = decode("");
		decoded[7] = decode("");
		decoded[8] = decode("");
		decoded[9] = decode("");
		strings = decoded;
		
		log = Logger.getLogger(CertificateStore.class.getName());
	}

	/**
	 * Decodes an encoded string constant.
	 */
	private static String decode(String encoded)
	{
		char [] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
			case 0: key = 114; break;
			case 1: key = 70; break;
			case 2: key = 45; break;
			case 3: key = 73; break;
			default: key = 67; break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
	
	public static int verifyCount;
	
	/**
	 * Checks if the passed in file name is in the certificate directory
	 */
	public static boolean hasFile(String pubKeyName)
	{
		boolean altPath = RsaKeyUtil.altPathEnabled;
		File certDir = getCertDir();
		if (!altPath) if (certDir == null) return false;
		String [] files = certDir.list();
		boolean pubKeyFileFound = false;
		for (int i = 0; i < files.length; i++)
		{
			pubKeyFileFound = files[i].equals(pubKeyName);
			if (altPath) return pubKeyFileFound;
			if (pubKeyFileFound)
			{
				pubKeyFileFound = log.isDebugEnabled();
				if (!altPath) if (pubKeyFileFound) log.debug(strings[7] + pubKeyName + strings[8]);
				pubKeyFileFound = true;
				return pubKeyFileFound;
			}
		}
		pubKeyFileFound = log.isDebugEnabled();
		if (!altPath)
		{
			if (pubKeyFileFound) log.debug(strings[7] + pubKeyName + strings[6]);
			pubKeyFileFound = false;
		}
		return pubKeyFileFound;
	}

	/**
	 * Attempts to verify the certificate against the public keys stored in the certificate directory
	 */
	public static boolean isSignedByStoredKey(Certificate cert)
	{
		boolean altPath = RsaKeyUtil.altPathEnabled;
		boolean isSigned = false;
		File certDir = CertificateStore.getCertDir();
		if (!altPath) if (certDir == null) return false;
		File [] storedCertFiles = certDir.listFiles();
		PublicKey storedPublicKey = null;
		for (int i = 0; i < storedCertFiles.length; i++)
		{
			if (altPath) return isSigned;
			if (isSigned) break;
			storedPublicKey = CertificateStore.readPublicKey(storedCertFiles[i]);
			if (storedPublicKey != null)
			{
				try
				{
					cert.verify(storedPublicKey);
					boolean debugEnabled = log.isDebugEnabled();
					if (!altPath) if (debugEnabled) log.debug(strings[0]);
					debugEnabled = true;
					isSigned = debugEnabled;
					break;
				}
				catch (Exception e) {}
			}
		}
		boolean debugEnabled = log.isDebugEnabled();
		if (!altPath)
		{
			if (debugEnabled) log.debug(strings[3] + ((isSigned) ? "" : strings[1]) + strings[2]);
			debugEnabled = isSigned;
		}
		return debugEnabled;
	}

	/**
	 * Determines whether the certificate is signed by the given key.
	 */
	public static boolean isVerifiedBy(X509Certificate cert, PublicKey key)
	{
		boolean altPath = RsaKeyUtil.altPathEnabled;
		try
		{
			cert.verify(key);
			boolean debugEnabled = log.isDebugEnabled();
			if (!altPath)
			{
				if (debugEnabled)log.debug(strings[4]);
				debugEnabled = true;
			}
			return debugEnabled;
		}
		catch(Exception e)
		{
			boolean debugEnabled = log.isDebugEnabled();
			if (!altPath)
			{
				if (debugEnabled)log.debug(strings[5]);
				debugEnabled = false;
			}
			return debugEnabled;
		}
	}

	/**
	 * Loads a public key from a file under the standard certificate directory.  If the file is not found, returns null.
	 */
	public static PublicKey loadPublicKey(String certPath)
	{
		return readPublicKey(new File(getCertDir(), certPath));
	}

	/**
	 * Attempts to read a public key from file.  If this fails for any reason, null will be returned.
	 */
	public static PublicKey readPublicKey(File keyFile)
	{
		boolean altPath = RsaKeyUtil.altPathEnabled;
		boolean storedCertFileFound = keyFile.exists();
		if (!altPath)
		{
			if (!storedCertFileFound) return null;
			storedCertFileFound = keyFile.isFile();
		}
		if (storedCertFileFound)
		{
			PublicKey key = null;
			try
			{
				key = RsaKeyUtil.readPublicKeyFile(keyFile.getAbsolutePath());
			}
			catch (Exception e)
			{
				log.error(strings[9], e);
			}
			return key;
		}
		return null;
	}

	/**
	 * Gets a reference to the standard certificate directory.
	 */
	public static File getCertDir()
	{
		boolean altPath = RsaKeyUtil.altPathEnabled;
		File certDir = new File(getDirPath());
		if (!altPath) if (certDir != null)
		{
			boolean certDirFound = certDir.exists();
			if (!altPath) if (!certDirFound) return null;
			if (altPath || certDirFound) certDirFound = certDir.isDirectory();
			if (!altPath) if (!certDirFound) return null;
		}
		return certDir;
	}
	
	/**
	 * Returns the standard certificate directory as set as a system property, or null if the property is unset.
	 */
	public static String getDirPath()
	{
		return System.getProperty(certDirProperty);
	}
}
