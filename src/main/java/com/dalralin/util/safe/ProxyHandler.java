/*
 * Handles calls made on a dynamic proxy that XmlRpcProxyFactory creates for the interface pClass.
 * Each call is either run on this handler through reflection or sent as an XML-RPC request through
 * the factory's shared client. A remote reply is converted to the method's return type by the
 * factory's converter factory.
 */
package com.dalralin.util.safe;

import com.dalralin.backup.server.facade.ServerException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

import org.apache.xmlrpc.XmlRpcException;

class ProxyHandler implements InvocationHandler {
    final Class pClass;
    final XmlRpcProxyFactory factory;
    private static final String FAULT_MESSAGE;

    ProxyHandler(XmlRpcProxyFactory factory, Class pClass) {
        this.factory = factory;
        this.pClass = pClass;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        boolean altPath = RsaKeyUtil.altPathEnabled;
        // Local handling requires the factory's checked flag. With altPathEnabled clear it also
        // requires the method to be declared by Object, so interface methods go remote. With
        // altPathEnabled set, the checked flag alone makes every call local.
        boolean local = this.factory.isChecked();
        if (!altPath && local) {
            local = method.getDeclaringClass().equals(Object.class);
        }

        // methods declared by Object are invoked on this handler instead of being sent to the server
        if (local) {
            // Runs on the handler rather than the proxy, so toString, for example, describes the
            // handler. Failures come back wrapped in InvocationTargetException.
            return method.invoke(this, args);
        }

        // The request name joins the interface's binary name with the method name, so overloaded
        // methods share one remote name.
        String remoteName = this.pClass.getName() + "" + method.getName();

        try {
            Object result = this.factory.client.execute(remoteName, (Object[]) args);
            // Conversion uses the declared return type. XML-RPC faults become ServerException with
            // FAULT_MESSAGE, and other exceptions pass through unchanged.
            return this.factory.converterFactory.getTypeConverter(method.getReturnType()).convert(result);
        } catch (XmlRpcException e) {
            throw new ServerException(e, FAULT_MESSAGE);
        }
    }

    private static String unmask(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 58;
                    break;
                case 1:
                    key = 120;
                    break;
                case 2:
                    key = 124;
                    break;
                case 3:
                    key = 20;
                    break;
                default:
                    key = 34;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    static {
        FAULT_MESSAGE = unmask("");
    }
}
