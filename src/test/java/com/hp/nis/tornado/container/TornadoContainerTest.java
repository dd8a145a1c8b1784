/*
 * Runs a real TornadoContainer against a mocked Tornado agent in a fresh working folder, and plays
 * the peer by writing writeUTF messages into a pipe that the MSGXPORT transport reads on a thread
 * of its own. Everything the container writes back lands in one buffer, which the tests read back
 * with readUTF in the order it was written. Every test calls startup before any transport or proxy
 * call. Timeouts on verify and get let a test wait for work done on the transport's threads.
 */
package com.hp.nis.tornado.container;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import com.hp.jcore.eventserver.LocalEventListener;
import com.hp.jcore.eventserver.LocalEventServer;
import com.hp.jcore.eventserver.SEvent;
import com.hp.jcore.framework.ServerFramework;
import com.hp.nis.tornado.agent.Tornado;
import com.hp.nis.tornado.boot.EasyProperties;
import com.hp.nis.tornado.boot.JarClassLoader;
import com.hp.nis.tornado.shared.TornadoState;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.mockito.ArgumentCaptor;

/** Drives a real container as the agent does, the peer's side through the MSGXPORT transport. */
class TornadoContainerTest {
	/**
	 * A new empty folder for each test, given to initialize as the working folder, so config and
	 * logs start absent.
	 */
	@TempDir
	Path work;
	private final Tornado agent = mock(Tornado.class);
	private final TornadoContainer container = new TornadoContainer();
	/**
	 * The peer's end of the transport; closing it makes the container's reads end with EOF once
	 * the pipe is drained, which is why shutdown closes it before stopping the container.
	 */
	private final PipedOutputStream peer = new PipedOutputStream();
	/**
	 * Gathers every reply the container writes; ByteArrayOutputStream is synchronized, so the
	 * transport thread and the test may both use it.
	 */
	private final ByteArrayOutputStream replies = new ByteArrayOutputStream();

	@BeforeEach
	void initialize() {
		when(agent.getAgentType()).thenReturn("test");
		container.initialize("srv1", agent, work.toString(), new JarClassLoader(getClass().getClassLoader()));
	}

	@AfterEach
	void shutdown() throws IOException {
		peer.close();
		container.shutdown();
	}

	/** Starts initMsgXPort on its own thread, as the agent's connection thread, and waits for its ack. */
	private FutureTask<Integer> connect() throws IOException {
		DataInputStream dis = new DataInputStream(new PipedInputStream(peer));
		FutureTask<Integer> result = new FutureTask<Integer>(
				() -> container.initMsgXPort(new DataOutputStream(replies), dis, false, true, 0));
		new Thread(result).start();
		// Callers read the AckMsgXport reply as soon as this returns, so they rely on the ack
		// being written before the agent is told the transport is connected.
		verify(agent, timeout(5000)).setStateXportConnected();
		return result;
	}

	private void send(String message) throws IOException {
		// One writeUTF string is one message: a first line "NAME ID", then optional key=value
		// lines.
		new DataOutputStream(peer).writeUTF(message);
	}

	private int startupWith(String cfg) throws IOException {
		Files.createDirectories(work.resolve("config"));
		Files.writeString(work.resolve("config/Tornado.cfg"), cfg);
		return container.startup(null, 1, 0);
	}

	@Test
	void startupCopiesBaseAndRunsTheFramework() {
		assertEquals(0, container.startup(null, 1, 0));
		// FW_RUNNING's ordinal, 2, is what getState reports once the framework runs.
		assertEquals(TornadoState.FW_RUNNING.ordinal(), container.getState());
		assertTrue(Files.exists(work.resolve("config/Tornado.cfg")));
	}

	@Test
	void stateAndProxyReplies() throws IOException {
		container.startup(null, 1, 0);
		container.sendState(new DataOutputStream(replies));
		// A null input stream is enough here; 1 is the code expected from a running framework, as
		// shutdownAllowsAnotherStartup also checks.
		assertEquals(1, container.initProxy(new DataOutputStream(replies), null, "Proxy"));
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(replies.toByteArray()));
		// State=2 is FW_RUNNING's ordinal.
		assertEquals("TornadoState {\n State=2\n }\n", in.readUTF());
		assertEquals("AckProxy {\n\n}\n", in.readUTF());
	}

	@Test
	void transportHoldsTheCallerUntilThePeerCloses() throws Exception {
		container.startup(null, 1, 0);
		FutureTask<Integer> result = connect();
		assertEquals("AckMsgXport {\n\n}\n", new DataInputStream(
				new ByteArrayInputStream(replies.toByteArray())).readUTF());
		send("MsgXportStatus 1"); // only id 2 is a disconnection
		// The transport's read then ends with EOF, which the stub turns into MsgXportStatus 2, the
		// disconnection that must release initMsgXPort with code 2.
		peer.close();
		assertEquals(2, result.get(5, TimeUnit.SECONDS));
		verify(agent, timeout(5000)).connectionLost(true); // called after the waiter is released
		verify(agent).setStateConnectionLost();
		// DISCONNECTED is ordinal 4.
		assertEquals(TornadoState.DISCONNECTED.ordinal(), container.getState());
	}

	@Test
	void aTransportThatFailsAtOnceReleasesTheCaller() throws Exception {
		container.startup(null, 1, 0);
		// The framework is private, so reflection is used to reach its EVENT_SERVER.
		Field framework = TornadoContainer.class.getDeclaredField("m_framework");
		framework.setAccessible(true);
		LocalEventServer events = (LocalEventServer) ((ServerFramework) framework.get(container))
				.getComponentMgr().getInterface("EVENT_SERVER");
		// Listeners run in the order they were added, and MsgXport added its own at framework
		// startup, so its reader thread starts before this listener blocks the setup post.
		events.addListener("TornadoSetup", new LocalEventListener() {
			public void processEvent(SEvent event) { // holds the setup until the disconnect is handled
				verify(agent, timeout(5000)).trace(5, "-------------- Connections:");
			}
		});
		// An empty stream makes the reader hit EOF at once, so the disconnection arrives while
		// initMsgXPort is still setting up; the preemptive limit fails the test rather than
		// hanging if the caller is never released.
		DataInputStream closed = new DataInputStream(new ByteArrayInputStream(new byte[0]));
		assertEquals(2, assertTimeoutPreemptively(Duration.ofSeconds(10),
				() -> container.initMsgXPort(new DataOutputStream(replies), closed, false, true, 0)));
		verify(agent).connectionLost(true);
	}

	@Test
	void peerRequestsReachTheAgent() throws IOException {
		container.startup(null, 1, 0);
		connect();
		send("NewConnection 7");
		send("AGENT_SHUTDOWN 0");
		verify(agent, timeout(5000)).openTCPConnection(7);
		verify(agent, timeout(5000)).restartTornadoService();
	}

	@Test
	void updateReachesTheAgentAndRestartReleasesTheConnection() throws Exception {
		container.startup(null, 1, 0);
		// The test takes the id of the connection that connect opens to be one past the id of the
		// monitor made here, and sends it back as ConnectionID.
		long next = new ConnectionMonitor(false, container).getID() + 1;
		FutureTask<Integer> result = connect();
		send("AGENT_UPDATE 0\nName=box\nServerPort=6000");
		ArgumentCaptor<EasyProperties> update = ArgumentCaptor.forClass(EasyProperties.class);
		verify(agent, timeout(5000)).updateRequest(update.capture(), eq(true));
		// Keys that the message leaves out come out null or at their defaults, such as Port=51111
		// and Restart=false.
		assertEquals("{Name=box, Description=null, Password=null, InitConnection=true, ServerIP=null, "
				+ "ServerPassword=null, ServerPort=6000, EncryptionType=null, Port=51111, Restart=false}",
				update.getValue().toString());
		// An update without Restart=true leaves the transport caller blocked.
		assertFalse(result.isDone());
		send("AGENT_UPDATE 0\nRestart=true\nConnectionID=" + next);
		assertEquals(2, result.get(5, TimeUnit.SECONDS));
	}

	@Test
	void stdOutIsLoggedWhenTheAgentAsks() throws IOException {
		when(agent.logStdOut()).thenReturn(true);
		PrintStream out = System.out;
		try {
			container.startup(null, 1, 0);
			System.out.println("to the log");
		} finally {
			// startup replaces System.out when logStdOut is true, so the original stream is put
			// back for the tests that follow.
			System.setOut(out);
		}
		assertTrue(Files.readString(work.resolve("logs/CoreServices.out")).contains("to the log\n"));
	}

	@Test
	void shutdownAllowsAnotherStartup() {
		container.startup(null, 1, 0);
		container.shutdown();
		// After shutdown the state drops back to STARTED, ordinal 1, not DISCONNECTED.
		assertEquals(TornadoState.STARTED.ordinal(), container.getState());
		assertEquals(0, container.startup(null, 1, 0));
		assertEquals(1, container.initProxy(new DataOutputStream(replies), null, "Proxy")); // a running framework
	}

	@ParameterizedTest
	@ValueSource(strings = { "Components=EVENT_SERVER,UNKNOWN\n", "Components=\n", "Components=EVENT_SERVER\nLogFolder\n" })
	void startupFailsOnABadConfiguration(String cfg) throws IOException {
		assertEquals(-1, startupWith(cfg));
	}
}
