package com.dalralin.util.safe;

import org.apache.xmlrpc.client.XmlRpcClient;

/**
 * The XML-RPC client used for the licence server. It keeps the host-name verification setting
 * that XmlRpcClientFactory.setVerifyHostname hands on (the transport's HostVerifier always
 * checks).
 */
public class RpcClient extends XmlRpcClient {

	/**
	 * Verification stays on until the setter turns it off.
	 */
	private boolean verifyHostname = true;

	public void setVerifyHostname(boolean verifyHostname) {
		this.verifyHostname = verifyHostname;
	}
}
