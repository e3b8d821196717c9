package com.dalralin.util.safe;

import org.apache.xmlrpc.common.TypeFactoryImpl;

/**
 * The type factory of an RpcClient.
 */
public class RpcTypeFactory extends TypeFactoryImpl {

	public RpcTypeFactory(RpcClient client) {
		// TypeFactoryImpl is given this RpcClient as its controller.
		super(client);
	}
}
