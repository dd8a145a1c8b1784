// Stand-in for the agent's plug-in interface (the agent isn't in this project): how the agent
// holds the container.
package com.hp.nis.tornado.agent;

import com.hp.nis.tornado.boot.JarClassLoader;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public interface TornadoContainerIF {
	void initialize(String serverID, Tornado tornado, String workingFolder, JarClassLoader jcl);
	String getWorkingFolder();
	String getServerID();
	String getVersion();
	void setVersion(String version);
	int getState();
	int initMsgXPort(DataOutputStream dos, DataInputStream dis, boolean isReconnect, boolean needReconnection,
			long serverTimeStamp);
	int initProxy(DataOutputStream dos, DataInputStream dis, String sCmd);
	int startup(DataOutputStream dos, long agentAddr, long serverAddr);
	void shutdown();
	void sendState(DataOutputStream dos);
}
