package com.dalralin.util.key;

import java.security.PublicKey;

/**
 * The licence server's remote interface, called through the XML-RPC proxy
 * (see XmlRpcProxyFactory.createProxy).
 */
public interface Activation {

	/**
	 * Asks the licence server whether the licence is expired.
	 */
	public Expiration getExpiration(String licenceUuid, String hardware, PublicKey serverKey) throws KeyException;

	/**
	 * Asks the licence server for a key file for this server.
	 * 
	 * @return the key file's bytes
	 */
	public byte[] activateV3(String productUuid, String hardwareId, PublicKey serverKey, String uuid,
			long keyVersion, String product, long metaDataLimit) throws KeyException;
}
