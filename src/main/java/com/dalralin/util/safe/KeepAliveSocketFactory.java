/*
 * Wraps another SSL socket factory. The cipher-suite queries pass straight through, and every
 * createSocket overload asks the delegate for the socket, then runs it through keepAlive before
 * handing it back. The wrap flag is fixed at construction and decides whether SO_KEEPALIVE is
 * switched on; with it false the factory behaves exactly like the delegate.
 */
package com.dalralin.util.safe;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/**
 * An SSL socket factory that hands every call to the wrapped factory and, when
 * <code>wrap</code> is set, turns keep-alive on for the sockets it creates.
 */
public class KeepAliveSocketFactory extends SSLSocketFactory {

	private final SSLSocketFactory delegate;
	private final boolean wrap;

	public KeepAliveSocketFactory(SSLSocketFactory delegate, boolean wrap) {
		this.delegate = delegate;
		this.wrap = wrap;
	}

	/**
	 * Sets keep-alive on the delegate's socket in place and returns that same object; a
	 * SocketException from setKeepAlive reaches the createSocket caller as an IOException.
	 */
	private Socket keepAlive(Socket socket) throws IOException {
		if (wrap) {
			socket.setKeepAlive(true);
		}
		return socket;
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return delegate.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return delegate.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket() throws IOException {
		// The unconnected socket gets keep-alive here too, before any connect.
		return keepAlive(delegate.createSocket());
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		return keepAlive(delegate.createSocket(socket, host, port, autoClose));
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return keepAlive(delegate.createSocket(host, port));
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return keepAlive(delegate.createSocket(host, port, localHost, localPort));
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return keepAlive(delegate.createSocket(host, port));
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
			throws IOException {
		return keepAlive(delegate.createSocket(address, port, localAddress, localPort));
	}
}
