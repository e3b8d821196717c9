/*
 * Exercises AgentFacade on the shared test database and the layers started through FacadeLayers.
 * One test stores an agent's public key and then clears it. The other points an agent at a local
 * listening socket to see how agent queries end, first with a peer to connect to and then without
 * one.
 */
package com.dalralin.backup.server.facade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalralin.backup.server.om.EntityManagerFacade;
import com.dalralin.backup.server.om.entity.Agent;

import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.Test;

public class AgentFacadeTest {

	@BeforeClass
	public static void layers() throws Exception {
		FacadeLayers.start();
	}

	@Test
	public void resetsTheStoredAgentKey() throws Exception {
		Agent agent = FacadeLayers.agent();
		// Any modulus and exponent will do here, since the key is only read back through
		// hasPublicKey.
		agent.setModulus(BigInteger.valueOf(65537L * 3));
		agent.setPublicExponent(65537L);
		EntityManagerFacade.merge(agent);
		assertTrue(EntityManagerFacade.find(Agent.class, agent.getId()).hasPublicKey());
		AgentFacade.resetPublicKey(agent);
		assertFalse(EntityManagerFacade.find(Agent.class, agent.getId()).hasPublicKey());
	}

	@Test
	public void agentQueriesStopAtTheServerKey() throws Exception {
		// Port 0 lets the system pick a free port, and the listener is bound to loopback with a
		// backlog of one.
		ServerSocket listener = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		try {
			Agent agent = FacadeLayers.agent();
			agent.setPortNumber(listener.getLocalPort());
			// The channel connects, then the server's key pair is looked up under a hidden (empty)
			// property name, which throws before any exchange; the channel is closed again.
			try {
				AgentFacade.getDevicesFromAgent(agent);
				fail();
			} catch (IllegalArgumentException e) {
			}
			// The connection made during the failed call is already queued, so accept returns it
			// at once; read giving -1 shows the server closed it without sending a byte.
			Socket accepted = listener.accept();
			assertEquals(-1, accepted.getInputStream().read());
			accepted.close();

			// With the listener closed, nothing answers on that port, so the next query cannot
			// open its channel.
			listener.close();
			try {
				AgentFacade.getOSTypeFromAgent(agent);
				fail();
			} catch (AgentException e) {
				assertEquals(AgentFacade.COULD_NOT_OPEN_SOCKET_CHANNEL, e.getMsgKey());
			}
		} finally {
			// A second close on an already closed ServerSocket has no effect, so the finally block
			// is harmless after the earlier close.
			listener.close();
		}
	}
}
