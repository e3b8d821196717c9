/*
 * Connection to one agent that sends and receives MasterMessage values; open replaces any current
 * connection, while openIfClosed connects only when the channel is not already open.
 */
package com.dalralin.backup.server.worker;

import com.dalralin.backup.server.net.MasterProto;
import com.dalralin.backup.server.om.entity.Agent;

import java.io.IOException;
import java.nio.channels.Channel;
import java.nio.channels.SocketChannel;

public interface AgentChannel extends Channel {
	public void write(MasterProto.MasterMessage message) throws IOException, InterruptedException;
	public MasterProto.MasterMessage read() throws IOException, InterruptedException;
	public void open() throws AgentWorkerException;
	public Agent getAgent();
	public SocketChannel getSocketChannel();
	public void openIfClosed() throws AgentWorkerException;
}
