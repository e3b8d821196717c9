/*
 * Carries agent messages over a blocking NIO SocketChannel, framing each MasterMessage as a 4-byte
 * big-endian length followed by the serialized protobuf bytes. open checks and resolves the
 * agent's hostname and port, connects, and starts a SocketTimer. Each read and write resumes that
 * timer, resets it whenever bytes move, and stops it afterwards. When an IO error occurs and the
 * timer has set its exit signal, the error is raised as InterruptedException carrying the timer's
 * message. read logs and skips agent log messages, and subclasses decide how those are logged.
 */
package com.dalralin.backup.server.worker;

import com.dalralin.backup.server.net.CommonProto;
import com.dalralin.backup.server.net.MasterProto;
import com.dalralin.backup.server.om.entity.Agent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

public abstract class BaseSocketWorkerChannel implements AgentChannel {
	private static final Logger logger = LoggerFactory.getLogger(BaseSocketWorkerChannel.class);
	
	@I18NMessage("{0}")
	public final static String SOCKET_CHANNEL_IO_ERROR_MESSAGE = "Messages.Errors.Main.agent-socket-channel-io-error-message";
	@I18NMessage("Hostname {0} could not be resolved")
	public final static String HOST_UNRESOLVED = "Messages.Errors.Main.agent-host-unresolved";
	
	@I18NMessage("Agent hostname is null")
	public final static String HOSTNAME_NULL = "Messages.Errors.Main.agent-hostname-null";
	@I18NMessage("Agent port {0} is not valid")
	public final static String PORT_NOT_VALID = "Messages.Errors.Main.agent-port-invalid";
	
	@I18NMessage("Connection reset unexpectedly.")
	public final static String CONNECTION_RESET = "Messages.Errors.Main.connection-reset";
	
	
	// 30 minutes in milliseconds
	public final static long DEFAULT_SOCKET_TIMEOUT = 1800000L;
	// size of the buffer used to read message bodies from the agent
	private final static int READ_CHUNK_SIZE = 65536;
	/**
	 * Null before open and after close; isOpen checks both the reference and the channel's own
	 * open flag.
	 */
	private SocketChannel _channel = null;
	private Agent _agent = null;
	/**
	 * A new timer is created on each open, and close kills it.
	 */
	SocketTimer timer = null;
	
	public BaseSocketWorkerChannel(Agent agent) {
		this._agent = agent;
		_channel = null;
	}
	@Override
	public Agent getAgent() {
		return _agent;
	}
	
	@Override
	public SocketChannel getSocketChannel() {
		return _channel;
	}
	
	@Override
	public void open() throws AgentWorkerException {
		// Any current connection is closed first, so open always ends with a fresh socket and
		// timer.
		if(this.isOpen()) {
			try {
				this.close();
			} catch (IOException e) {
				throw new AgentWorkerException(e, SOCKET_CHANNEL_IO_ERROR_MESSAGE, e.getLocalizedMessage());
			}
		}
		
		if (_agent.getHostname() == null) {
			throw new AgentWorkerException(HOSTNAME_NULL);
		}
		InetSocketAddress address = null;
		try {
			// InetSocketAddress throws IllegalArgumentException for a port outside 0 to 65535, and
			// that is reported as PORT_NOT_VALID with the port's string form.
			address = new InetSocketAddress(_agent.getHostname(), _agent.getPortNumber());
		} catch (IllegalArgumentException e) {
			throw new AgentWorkerException(PORT_NOT_VALID, _agent.getPortNumberString());
		}
		// The name lookup happens in the constructor, so an unknown host is reported here as
		// HOST_UNRESOLVED instead of failing at connect.
		if (address.isUnresolved()) {
			throw new AgentWorkerException(HOST_UNRESOLVED, _agent.getHostname());
		}
		
		try {
			_channel = SocketChannel.open(address);
		} catch (IOException e) {
			throw new AgentWorkerException(e, SOCKET_CHANNEL_IO_ERROR_MESSAGE, e.getLocalizedMessage());
		}
		
		// fullRead and fullWrite resume this timer for each transfer and stop it when the transfer
		// ends.
		timer = new SocketTimer(DEFAULT_SOCKET_TIMEOUT, this._channel,null);
		timer.start();
	}
	
	public void openIfClosed() throws AgentWorkerException {
		if(!this.isOpen()) {
			this.open();
		}
	}
	@Override
	public void close() throws IOException {
		// For a channel that is already closed or was never opened, close only clears the
		// reference and does not raise.
		if(this.isOpen()) {
			if(timer != null) {
				timer.killTimer();
			}
			_channel.close();
		}
		_channel = null;
	}

	
	@Override
	public boolean isOpen() {
		return (_channel != null && _channel.isOpen() == true);
	}

	/**
	 * Blocks until buf has no space left; a read returning -1 means the peer closed the stream and
	 * becomes a CONNECTION_RESET IOException.
	 */
	private void fullRead(ByteBuffer buf) throws IOException, InterruptedException {
		long r = 0;
		if(timer != null) {
			timer.resumeTimer();
		}
		try {
			while (buf.hasRemaining()) {
				r = this._channel.read(buf);
				if (r == -1l) {
					throw new IOException(logger.getMsgString(CONNECTION_RESET));
				}
				if(r > 0 && timer != null) {
					timer.reset();
				}
			}
			// Rewound so the caller reads from position 0, for example getInt on the 4-byte
			// header.
			buf.rewind();
		}catch(IOException e) {
			// If the timer's exit signal is set, the IOException is reported as
			// InterruptedException with the timer's message; otherwise it is rethrown unchanged.
			if(timer != null && (timer.isExitSignalSet() || timer.isExitSignalSet())) {
				throw new InterruptedException(timer.getErrorMessage());
			}
			throw e;
		}finally{
			timer.stopTimer();
		}
	}

	private void fullWrite(ByteBuffer buf) throws IOException, InterruptedException {
		long r = 0;
		if(timer != null) {
			timer.resumeTimer();
		}
		try {
			while (buf.hasRemaining()) {
				r = this._channel.write(buf);
				if(r > 0 && timer != null) {
					timer.reset();
				}
			}
			buf.rewind();
		}catch(IOException e) {
			if(timer != null && (timer.isExitSignalSet() || timer.isExitSignalSet())) {
				throw new InterruptedException(timer.getErrorMessage());
			}
			throw e;
		}finally {
			timer.stopTimer();
		}
	}


	@Override
	public void write(MasterProto.MasterMessage message) throws IOException, InterruptedException {
		Socket socket = this._channel.socket();
		OutputStream out = socket.getOutputStream();
		ByteArrayOutputStream ba = new ByteArrayOutputStream();
		
		// length prefix followed by the serialized message
		ByteBuffer buf = ByteBuffer.allocate(4);
		// Example: a 300-byte message goes out as the header 00 00 01 2C followed by its 300
		// bytes.
		buf.putInt(message.getSerializedSize());
		buf.rewind();
		this.fullWrite(buf);
		// The message is serialized into memory first so that fullWrite can send the bytes through
		// the channel while the timer is running.
		message.writeTo(ba);
		byte[] b = ba.toByteArray();
		ByteBuffer wrap = ByteBuffer.wrap(b);
		this.fullWrite(wrap);
		
		
	}

	@Override
	public MasterProto.MasterMessage read() throws IOException, InterruptedException  {
		MasterProto.MasterMessage.Builder b = null;
		ByteBuffer bf = null;
		int size = 0;
		MasterProto.MasterMessage m = null;
		boolean filterLogMessages = true;
		// agent log messages are logged and skipped until another message arrives
		while(filterLogMessages) {
			b = MasterProto.MasterMessage.newBuilder();
			bf = ByteBuffer.allocate(4);
			this.fullRead(bf);
			size = bf.getInt();
			// getInt is signed, so a header of 0x80000000 or above reads as negative and is
			// rejected before any buffer is allocated.
			if (size < 0) {
				throw new IOException("Read buffer size is less than zero.");
			}
			// A size of zero reads no bytes and builds a default message, which has no log message
			// and is returned.
			b.mergeFrom(this.readMessageBytes(size));
			m = b.build();
			if(m.hasLogMessage() == true) {
				this.logAgentMessage(m.getLogMessage());
			}else {
				filterLogMessages = false;
			}
		}
		
		return m;
	}
	
	private byte[] readMessageBytes(int size) throws IOException, InterruptedException {
		// Reads in chunks of at most 64 KiB; for example, size 150000 is read as 65536, 65536,
		// then 18928 bytes.
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(size, READ_CHUNK_SIZE));
		ByteBuffer chunk = ByteBuffer.allocate(Math.min(size, READ_CHUNK_SIZE));
		int remaining = size;
		while (remaining > 0) {
			chunk.clear();
			// The limit keeps the last read to the bytes still owed, so the next message's header
			// is not consumed.
			chunk.limit(Math.min(remaining, chunk.capacity()));
			this.fullRead(chunk);
			// fullRead rewinds but keeps the limit, so chunk.limit() is the number of bytes just
			// read.
			out.write(chunk.array(), 0, chunk.limit());
			remaining -= chunk.limit();
		}
		return out.toByteArray();
	}
	
	/**
	 * Called by read for each agent log message it skips.
	 */
	abstract void logAgentMessage(CommonProto.LogMessage msg);
	
}
