/*
 * Tests the length-prefixed framing of SocketWorkerChannel against a loopback peer that the test
 * reads and writes as raw bytes. Before each test, connect() gives a connected pair: a listener on
 * a free loopback port, a channel opened to it, and the accepted peer socket. A frame is a 4-byte
 * big-endian length followed by the protobuf body of a MasterMessage. sendFrame and readFrame
 * build and read frames by hand, so the channel's own encoding is checked against them.
 */
package com.dalralin.backup.server.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalralin.backup.server.net.BackupProto;
import com.dalralin.backup.server.net.CommonProto;
import com.dalralin.backup.server.net.MasterProto.MasterMessage;
import com.dalralin.backup.server.net.RestoreProto;
import com.dalralin.backup.server.om.OMTestDatabase;
import com.dalralin.backup.server.om.entity.Agent;
import com.dalralin.backup.server.task.FileRestoreSpec;
import com.google.protobuf.ByteString;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The framing every agent job rests on: the channel connects to 127.0.0.1, and the test holds the
 * other end of the connection as raw bytes.
 */
public class BaseSocketWorkerChannelTest {
	private ServerSocket listener;
	private Agent agent;
	private SocketWorkerChannel channel;
	private Socket peer;

	@Before
	public void connect() throws Exception {
		// Port 0 lets the system pick a free port. The listener must exist before open(), and the
		// backlog queues the channel's connect, so accept() afterwards returns without waiting.
		listener = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		agent = new Agent("127.0.0.1", listener.getLocalPort());
		channel = new SocketWorkerChannel(agent);
		channel.open();
		peer = listener.accept();
	}

	@After
	public void disconnect() throws IOException {
		channel.close();
		peer.close();
		listener.close();
	}

	/**
	 * The prefix is the body's serialized size, then the body follows. Nothing is flushed here, so
	 * callers flush once after their last frame.
	 */
	private void sendFrame(DataOutputStream out, MasterMessage m) throws IOException {
		out.writeInt(m.getSerializedSize());
		m.writeTo(out);
	}

	@Test
	public void messageWrittenByTheChannelIsReadBackByIt() throws Exception {
		// larger than the 64 KiB read chunk, so the body arrives in several reads
		byte[] block = new byte[150000];
		Arrays.fill(block, (byte) 7);
		BackupProto.BlockData.Builder data = BackupProto.BlockData.newBuilder();
		data.setBlockNum(4242L).setCompressed(true).setBlockBytes(ByteString.copyFrom(block));
		BackupProto.BlockDataStream.Builder stream = BackupProto.BlockDataStream.newBuilder();
		stream.addBlocks(data).setIsEndOfStream(true);
		final MasterMessage sent = MasterMessage.newBuilder().setBlockDataStream(stream).build();

		// The far end checks the 4-byte big-endian prefix and sends the frame back unchanged.
		final int[] prefix = new int[1];
		// The one-element array lets the anonymous thread hand back the length it read. The value
		// -1 marks an I/O failure, so the size assertion below fails.
		Thread echo = new Thread() {
			@Override
			public void run() {
				try {
					DataInputStream in = new DataInputStream(peer.getInputStream());
					prefix[0] = in.readInt();
					byte[] body = new byte[prefix[0]];
					in.readFully(body);
					DataOutputStream out = new DataOutputStream(peer.getOutputStream());
					out.writeInt(prefix[0]);
					out.write(body);
					out.flush();
				} catch (IOException e) {
					prefix[0] = -1;
				}
			}
		};
		echo.start();
		// A 150000-byte frame may not fit in the socket buffers, and the echo replies only after
		// reading all of it. Running the echo on its own thread keeps the two ends from blocking
		// on each other.
		channel.write(sent);
		MasterMessage received = channel.read();
		echo.join(10000);

		// Equality with the serialized size shows the prefix counts the body only, not its own
		// four bytes.
		assertEquals(sent.getSerializedSize(), prefix[0]);
		assertEquals(sent, received);
		assertEquals(150000, received.getBlockDataStream().getBlocks(0).getBlockBytes().size());
	}

	@Test
	public void logMessagesAreFilteredOutAndAnEmptyFrameIsAnEmptyMessage() throws Exception {
		CommonProto.LogMessage log = CommonProto.LogMessage.newBuilder()
				.setSeverity(CommonProto.LogMessage.eSeverity.Warn).setMessage("volume nearly full")
				.setEpochUtc(1700000000L).build();
		CommonProto.CommandResponse ok = CommonProto.CommandResponse.newBuilder()
				.setResponse(CommonProto.CommandResponse.eResponse.REQUEST_OK).build();
		DataOutputStream out = new DataOutputStream(peer.getOutputStream());
		sendFrame(out, MasterMessage.newBuilder().setLogMessage(log).build());
		sendFrame(out, MasterMessage.newBuilder().setLogMessage(log).build());
		sendFrame(out, MasterMessage.newBuilder().setCommandResponse(ok).build());
		// A zero-length prefix with no body: the second read parses zero bytes, which gives the
		// default MasterMessage with no field set.
		out.writeInt(0);
		out.flush();

		// read() consumes both LogMessage frames without returning them and keeps them in
		// getAgentMessageList. So the first message returned is the command response, and the list
		// holds two entries.
		MasterMessage first = channel.read();
		assertTrue(first.hasCommandResponse());
		assertFalse(first.hasLogMessage());
		assertEquals(CommonProto.CommandResponse.eResponse.REQUEST_OK, first.getCommandResponse().getResponse());
		assertEquals(2, channel.getAgentMessageList().size());
		assertEquals("volume nearly full", channel.getAgentMessageList().get(0).getMessage());

		assertEquals(MasterMessage.newBuilder().build(), channel.read());
	}

	/**
	 * readInt takes the big-endian length and readFully blocks until that many body bytes arrive.
	 */
	private MasterMessage readFrame(DataInputStream in) throws IOException {
		byte[] body = new byte[in.readInt()];
		in.readFully(body);
		return MasterMessage.parseFrom(body);
	}

	@Test
	public void restoreWorkerMadeWithoutStatsRestoresADirectory() throws Exception {
		OMTestDatabase.start();
		LocalWorkersTest.MapRecoveryPoint rp = new LocalWorkersTest.MapRecoveryPoint();
		rp.add("home", 0x41ed, 10);
		rp.add("home/e", 0x41ed, 20);
		FileRestoreSpec spec = new FileRestoreSpec();
		spec.setBasePath("/home");
		spec.setChildTokens(Arrays.asList("e"));

		// The far end accepts the request and the directory, then reads the closing response.
		final MasterMessage[] seen = new MasterMessage[3];
		// Plays the agent's half in order: request, REQUEST_OK, file info, FI_SUCCESS, closing
		// response. An IOException is swallowed and leaves the later entries of seen null, so the
		// test then fails at the assertions below.
		Thread agentSide = new Thread() {
			@Override
			public void run() {
				try {
					DataInputStream in = new DataInputStream(peer.getInputStream());
					DataOutputStream out = new DataOutputStream(peer.getOutputStream());
					seen[0] = readFrame(in);
					sendFrame(out, MasterMessage.newBuilder().setCommandResponse(CommonProto.CommandResponse.newBuilder()
							.setResponse(CommonProto.CommandResponse.eResponse.REQUEST_OK)).build());
					seen[1] = readFrame(in);
					sendFrame(out, MasterMessage.newBuilder().setFileRestoreStatus(RestoreProto.FileRestoreStatus.newBuilder()
							.setStatus(RestoreProto.FileRestoreStatusEnum.FI_SUCCESS)).build());
					out.flush();
					seen[2] = readFrame(in);
				} catch (IOException e) {
				}
			}
		};
		agentSide.start();
		// run() works on this thread and waits for each reply, so the agent side must already be
		// running.
		AgentRestoreFilesWorker worker = new AgentRestoreFilesWorker(spec, channel, false, rp);
		worker.run();
		agentSide.join(10000);

		assertEquals("/home", seen[0].getFileRestoreRequest().getBaseLocation());
		assertEquals("/e", seen[1].getFileInfo().getFilePath());
		assertEquals(CommonProto.CommandResponse.eResponse.REQUEST_FINISHED, seen[2].getCommandResponse().getResponse());
	}

	@Test
	public void negativeLengthAndEndOfStreamAreRefused() throws Exception {
		DataOutputStream out = new DataOutputStream(peer.getOutputStream());
		// With the top bit set this int is negative as a signed 32-bit value, so read() must throw
		// rather than use it as a size.
		out.writeInt(0x80000010);
		out.flush();
		try {
			channel.read();
			fail("negative length accepted");
		} catch (IOException e) {
			assertEquals("Read buffer size is less than zero.", e.getMessage());
		}

		// half a length prefix, then the connection ends
		out.writeShort(0);
		out.flush();
		// After the two bytes the stream ends, so read() meets end of stream inside the prefix and
		// must throw an IOException rather than wait.
		peer.shutdownOutput();
		try {
			channel.read();
			fail("end of stream accepted");
		} catch (IOException e) {
			// connection reset
		}
	}
}
