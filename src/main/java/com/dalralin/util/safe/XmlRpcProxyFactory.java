/*
 * Builds java.lang.reflect proxies for a remote interface, each backed by a ProxyHandler that
 * reads this factory's client, converter factory and checked flag at call time. One factory can
 * serve many proxies, so setChecked affects every proxy it created, including ones already handed
 * out. The timeout is only stored and returned here.
 */
package com.dalralin.util.safe;

import java.lang.reflect.Proxy;

import mazz.i18n.annotation.I18NMessage;

import org.apache.log4j.Logger;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.common.TypeConverterFactory;
import org.apache.xmlrpc.common.TypeConverterFactoryImpl;

public class XmlRpcProxyFactory {
    private static Logger logger;
    @I18NMessage("Exception occured while contacting Examplecorp Server")
    public static final String CONTACT_ERROR_MESSAGE;
    final XmlRpcClient client;
    /**
     * Used by every ProxyHandler to convert XML-RPC results to the called method's return type. It
     * defaults to TypeConverterFactoryImpl.
     */
    final TypeConverterFactory converterFactory;
    private int timeout = 0;
    /**
     * Starts false. ProxyHandler reads it on every call to decide between local and remote
     * handling.
     */
    private boolean checked;

    public static int instanceCount = 0;

    public XmlRpcProxyFactory(XmlRpcClient client, TypeConverterFactory converterFactory) {
        this.converterFactory = converterFactory;
        this.client = client;
    }

    public XmlRpcProxyFactory(XmlRpcClient client) {
        // The timeout constructor chains through this one, so both set up the default converter
        // factory first.
        this(client, new TypeConverterFactoryImpl());
    }

    public XmlRpcProxyFactory(XmlRpcClient client, int timeout) {
        this(client);
        this.timeout = timeout;
    }

    public int getTimeout() {
        return this.timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public XmlRpcClient getClient() {
        return this.client;
    }

    public boolean isChecked() {
        return this.checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public Object createProxy(Class type) {
        // The context class loader must be able to see the interface, and type must be an
        // interface, or Proxy.newProxyInstance throws IllegalArgumentException.
        return this.createProxy(Thread.currentThread().getContextClassLoader(), type);
    }

    public Object createProxy(ClassLoader loader, Class type) {
        // Each proxy gets a new handler, but all handlers share this factory.
        return Proxy.newProxyInstance(loader, new Class[]{type}, new ProxyHandler(this, type));
    }

    /**
     * Position-cycled XOR with five fixed values, run at class load to set CONTACT_ERROR_MESSAGE.
     */
    private static String unmask(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 2;
                    break;
                case 1:
                    key = 19;
                    break;
                case 2:
                    key = 65;
                    break;
                case 3:
                    key = 92;
                    break;
                default:
                    key = 113;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    static {
        CONTACT_ERROR_MESSAGE = unmask("");
        logger = Logger.getLogger(XmlRpcProxyFactory.class.getName());
    }
}
