/*
 * Builds XML-RPC transports over HttpURLConnection that use a chosen SSL socket factory and, for
 * HTTPS URLs, a chosen host-name verifier. The constructor stores the socket factory on this
 * factory. Each getTransport call makes a new transport, copies that socket factory onto it, and
 * overrides newURLConnection so every connection the transport opens gets the verifier.
 */
package com.dalralin.util.safe;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcSun14HttpTransport;
import org.apache.xmlrpc.client.XmlRpcSun14HttpTransportFactory;
import org.apache.xmlrpc.client.XmlRpcTransport;

/**
 * An HTTPS transport factory with a given SSL socket factory and host-name verifier
 * (xmlrpc-client 3.1.3 has no such class; its Sun 1.4 factory sets only the socket factory).
 */
public class XmlRpcSunHttpsTransportFactory extends XmlRpcSun14HttpTransportFactory {

	private final HostnameVerifier hostnameVerifier;

	public XmlRpcSunHttpsTransportFactory(XmlRpcClient client, HostnameVerifier hostnameVerifier,
			SSLSocketFactory sslSocketFactory) {
		super(client);
		this.hostnameVerifier = hostnameVerifier;
		setSSLSocketFactory(sslSocketFactory);
	}

	@Override
	public XmlRpcTransport getTransport() {
		XmlRpcSun14HttpTransport transport = new XmlRpcSun14HttpTransport(getClient()) {
			@Override
			protected URLConnection newURLConnection(URL url) throws IOException {
				URLConnection connection = super.newURLConnection(url);
				// A null verifier, or a plain http URL, leaves the connection's default verifier
				// unchanged.
				if (hostnameVerifier != null && connection instanceof HttpsURLConnection) {
					((HttpsURLConnection) connection).setHostnameVerifier(hostnameVerifier);
				}
				return connection;
			}
		};
		transport.setSSLSocketFactory(getSSLSocketFactory());
		return transport;
	}
}
