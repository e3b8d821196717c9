/*
 * Builds Apache XML-RPC client configurations and clients for a server given by host, port and
 * path, and builds the SSL socket factories those clients use. The client methods get their config
 * from createConfigWithTimeout, which builds the URL with buildUrl, then attach a type factory and
 * an HTTPS transport factory holding a host verifier and the caller's socket factory. That socket
 * factory comes from createSocketFactoryWrapped, which loads a key store through loadKeyManagers
 * and wraps the SSL factory for keep-alive.
 */
package com.dalralin.util.safe;

import com.dalralin.backup.server.facade.ServerException;

import java.io.File;
import java.io.FileInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import mazz.i18n.annotation.I18NMessage;

import org.apache.log4j.Logger;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import com.dalralin.util.safe.XmlRpcSunHttpsTransportFactory;

public class XmlRpcClientFactory {
	@I18NMessage("Invalid url")
	public static final String invalidUrlMessage = decodeStrings(toXoredChars(""));
	@I18NMessage("Error setting up ssl socket factory factory")
	public static final String sslSetupErrorMessage = decodeStrings(toXoredChars(""));
	private static Logger log ;

	public static final int SECONDS_PER_DAY = 86400;
	private static final boolean enabled = true;
	/**
	 * Reply timeout used when callers give none, set once in the static block.
	 */
	private static final int defaultTimeout;
	private static RpcClient sharedClient;
	private static boolean verifyHostname;
	public static boolean verbose = false;

	private static final String[] strings = {
		decodeStrings(toXoredChars("")), decodeStrings(toXoredChars("")), decodeStrings(toXoredChars("")), decodeStrings(toXoredChars("")), decodeStrings(toXoredChars("")), decodeStrings(toXoredChars("")), decodeStrings(toXoredChars("")), decodeStrings(toXoredChars("")), decodeStrings(toXoredChars("")), decodeStrings(toXoredChars("")) 
	};

	static {
		log=Logger.getLogger(XmlRpcClientFactory.class.getName());
		// Integer.getInteger falls back to 600000 when the property is absent or not a valid
		// integer.
		defaultTimeout=Integer.getInteger(decodeStrings(toXoredChars("")), 600000);
		sharedClient = null;
		verifyHostname = true;
	}

	public static URL buildUrl(String host, int port, String path, boolean secure)
			throws ServerException {
		try {
			// Joins fixed prefix entries from strings with host, port and path; a malformed result
			// surfaces as ServerException carrying invalidUrlMessage, not as
			// MalformedURLException.
			return new URL((new StringBuilder()).append(strings[1]).append(secure ? "" : "").append(strings[0]).append(host).append("").append(port).append(path).toString());
		} catch (MalformedURLException e) {
			throw new ServerException(e, invalidUrlMessage);
		}
	}

	public static XmlRpcClientConfigImpl createConfig(String host, int port,
			String path, boolean secure) throws ServerException {
		return createConfigWithTimeout(host, port, path, secure,
				defaultTimeout);
	}

	public static XmlRpcClientConfigImpl createConfigWithTimeout(String host,
			int port, String path, boolean secure, int timeout)
			throws ServerException {
				// When RsaKeyUtil's flag is on, the block below is skipped: no credentials, no
				// extensions, and the timeout is passed on as given, negative values included.
				final boolean isEnterprise=RsaKeyUtil.altPathEnabled;
		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		config.setServerURL(buildUrl(host, port, path, secure));
		// This local shadows the static verbose field, so URL logging follows only the logger's
		// debug level.
		boolean verbose = log.isDebugEnabled();
		if (!isEnterprise) {
			if (verbose)
				log.info((new StringBuilder()).append(strings[3]).append(config
						.getServerURL()).toString());
			config.setBasicUserName(strings[4]);
			config.setBasicPassword(strings[2]);
			config.setEnabledForExtensions(true);
			// negative timeouts are clamped to zero
			if (timeout < 0)
				timeout = 0;
		}
		// With the flag off, a timeout of -5 arrives here as 0; with it on, as -5.
		config.setReplyTimeout(timeout);
		return config;
	}

	public static RpcClient createClient(String host, int port,
			String path, SSLSocketFactory sslSocketFactory) throws ServerException {
		return createClientWithTimeout(host, port, path, defaultTimeout,
				sslSocketFactory);
	}

	public static RpcClient createClientWithTimeout(String host, int port,
			String path, int timeout, SSLSocketFactory sslSocketFactory)
			throws ServerException {
		// Clients always get a secure configuration, whatever the caller intends.
		XmlRpcClientConfigImpl config = createConfigWithTimeout(host, port,
				path, true, timeout);
		RpcClient client = new RpcClient();
		client.setConfig(config);
		// Both factories receive the client itself, so they must be set after the config.
		client.setTypeFactory(new RpcTypeFactory(client));
		client.setTransportFactory(new XmlRpcSunHttpsTransportFactory(client,
				new HostVerifier(), sslSocketFactory));
		return client;
	}

	public static synchronized RpcClient getSharedClient() throws ServerException
    {
        return null;
    }

	/**
	 * Synchronized with getSharedClient so the flag and any shared client stay in step; a later
	 * shared client is expected to read verifyHostname.
	 */
	public static synchronized void setVerifyHostname(boolean b) {
		verifyHostname = b;
		// Reads the field once into a local so the null check and the call see the same reference.
		RpcClient rsb=sharedClient;
		if(rsb!=null)
			rsb.setVerifyHostname(b);
	}

	public static SSLSocketFactory createSocketFactory(
			TrustManager trustManager, String keystoreFile, String password) throws ServerException {
		return createSocketFactoryWrapped(trustManager, keystoreFile, password, 
		                true);
	}

	public static SSLSocketFactory createSocketFactoryWrapped(
			TrustManager trustManager, String keystoreFile, String password, boolean wrap)
			throws ServerException {
		try {
			SSLContext context = SSLContext
					.getInstance(XmlRpcClientFactory.strings[5]);
			// Leaving the array null makes SSLContext.init fall back to the platform's default
			// trust managers.
			TrustManager managers[] = null;
			if (trustManager != null)
				managers = (new TrustManager[] { trustManager });
			context.init(loadKeyManagers(keystoreFile, password).getKeyManagers(),
					managers, new SecureRandom());
			Logger logger = log;
			if(RsaKeyUtil.altPathEnabled||logger.isDebugEnabled())
				logger.debug((new StringBuilder()).append(XmlRpcClientFactory.strings[6]).append(
						context.getServerSessionContext().getSessionTimeout())
						.toString());
			// createSocketFactory always passes true for wrap.
			return new KeepAliveSocketFactory(context.getSocketFactory(), wrap);
		} catch (Exception e) {
			// Any failure, from protocol lookup through key loading to init, is printed and
			// rethrown as one ServerException with sslSetupErrorMessage.
			e.printStackTrace();
			throw new ServerException(sslSetupErrorMessage, e);
		}
	}

	public static KeyManagerFactory loadKeyManagers(String keystoreFile,
			String keystorePassword) throws ServerException {
		try {
			KeyManagerFactory factory = KeyManagerFactory.getInstance(strings[9]);
			KeyStore ks = KeyStore.getInstance(strings[7]);
			File ksFile = new File(keystoreFile);
			// The same password opens the store and unlocks its keys; a null password fails here
			// and is rethrown as ServerException.
			ks.load(new FileInputStream(ksFile),
					keystorePassword.toCharArray());
			factory.init(ks, keystorePassword.toCharArray());
			return factory;
		} catch (Exception e) {
			throw new ServerException(strings[8], e);
		}
	}

	public static XmlRpcProxyFactory createWrappedClient() throws ServerException {
		// Wraps whatever getSharedClient returns in a proxy factory.
		return new XmlRpcProxyFactory(getSharedClient());
	}

    private static char[] toXoredChars(String sParam)
    {
        char[] chars=sParam.toCharArray();
        // Only a one-character input is changed here, XORed with 49 before decodeStrings applies
        // its own key.
        if(chars.length<2)
        	chars[0]=(char)(chars[0]^(char)49);
        return chars;
    }

    private static String decodeStrings(char chars[])
    {
    	// XORs each character in place with a key that repeats every five positions: 110, 95, 11,
    	// 69, 49, then 110 again at position 5; the interned result lets equal strings share one
    	// instance.
    	for(int i=0;chars.length>i;i++)
    		chars[i]=(char)(chars[i]^(char)(i%5==0?110:i%5==1?95:i%5==2?11:i%5==3?69:49));
        return (new String(chars)).intern();
    }
}
