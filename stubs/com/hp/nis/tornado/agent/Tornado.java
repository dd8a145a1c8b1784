// Stand-in for the Tornado agent that loads the container (the agent isn't in this project), and
// the example that starts it: java com.hp.nis.tornado.agent.Tornado serverID workingFolder port.
// It starts the container, then serves connections on the loopback address at that port; each
// connection's first writeUTF string is its command: "MsgXport", "TornadoState" or a proxy command.
package com.hp.nis.tornado.agent;

import com.hp.nis.tornado.boot.EasyProperties;
import com.hp.nis.tornado.boot.JarClassLoader;
import com.hp.nis.tornado.container.TornadoContainer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class Tornado {
	public static void main(String[] args) throws IOException {
		Tornado agent = new Tornado();
		TornadoContainerIF container = new TornadoContainer();
		container.initialize(args[0], agent, args[1], new JarClassLoader(Tornado.class.getClassLoader()));
		System.out.println("startup returned " + container.startup(null, 1, 0) + ", state " + container.getState());
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			container.shutdown();
			System.out.println("shut down, state " + container.getState());
		}));
		try (ServerSocket server = new ServerSocket(Integer.parseInt(args[2]), 50, InetAddress.getLoopbackAddress())) {
			while (true) {
				Socket socket = server.accept();
				new Thread(() -> serve(container, socket)).start();
			}
		}
	}

	private static void serve(TornadoContainerIF container, Socket socket) {
		try (socket) {
			DataInputStream dis = new DataInputStream(socket.getInputStream());
			DataOutputStream dos = new DataOutputStream(socket.getOutputStream());
			String command = dis.readUTF();
			if (command.equals("MsgXport"))
				container.initMsgXPort(dos, dis, false, true, System.currentTimeMillis());
			else if (command.equals("TornadoState"))
				container.sendState(dos);
			else
				container.initProxy(dos, dis, command);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public String getAgentType() {
		return "Tornado";
	}

	public int getVerbosity() {
		return Integer.getInteger("verbosity", 0);
	}

	public boolean logStdOut() {
		return Boolean.getBoolean("logStdOut");
	}

	public boolean logStdErr() {
		return Boolean.getBoolean("logStdErr");
	}

	public void trace(int level, String message) {
		if (level <= getVerbosity())
			System.out.println(message);
	}

	public void connectionLost(boolean needReconnection) {
		System.out.println("connectionLost(" + needReconnection + ")");
	}

	public void openTCPConnection(long id) {
		System.out.println("openTCPConnection " + id);
	}

	public void restartTornadoService() {
		System.out.println("restartTornadoService");
	}

	public void updateRequest(EasyProperties properties, boolean save) {
		System.out.println("updateRequest " + properties + " " + save);
	}

	public void setStateXportConnected() {
		System.out.println("transport connected");
	}

	public void setStateConnectionLost() {
		System.out.println("transport connection lost");
	}
}
