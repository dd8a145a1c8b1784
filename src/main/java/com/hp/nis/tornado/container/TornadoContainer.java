/*
 * Hosts a jcore ServerFramework for a Tornado agent. startup copies base code into the working
 * folder, starts the framework from config/Tornado.cfg, and registers event-server listeners for
 * transport status, new connections, shutdown and updates. initMsgXPort hands a transport's
 * streams to the framework through a TornadoSetup event, then blocks on a ConnectionMonitor until
 * a disconnect event or a restarting update signals it. m_connections keys these monitors by ID so
 * both handlers can find them. The working folder is static and shared by every instance.
 */
package com.hp.nis.tornado.container;

import com.hp.jcore.eventserver.LocalEventListener;
import com.hp.jcore.eventserver.LocalEventServer;
import com.hp.jcore.eventserver.SEvent;
import com.hp.jcore.framework.ServerComponentMgr;
import com.hp.jcore.framework.ServerFramework;
import com.hp.jcore.framework.ServiceDescriptor;
import com.hp.jcore.logger.LocalLoggerService;
import com.hp.jcore.logger.TraceStream;
import com.hp.jcore.logger.Tracer;
import com.hp.jcore.util.DBParseException;
import com.hp.jcore.util.JarClassLoader;
import com.hp.jcore.util.PropertyDB;
import com.hp.nis.tornado.agent.FileUtils;
import com.hp.nis.tornado.agent.Tornado;
import com.hp.nis.tornado.agent.TornadoContainerIF;
import com.hp.nis.tornado.boot.EasyProperties;
import com.hp.nis.tornado.shared.TornadoState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class TornadoContainer implements TornadoContainerIF {
	//--- Members

	private static String		s_workingFolder = null;

	/**
	 * Counts disconnect events across all instances and appears only in trace output.
	 */
	private static int			s_disconnection_count = 0;
	private ServerFramework     m_framework = null;
	private String			    m_svrID = null;	//Server ID
	private TornadoState	    m_state = TornadoState.NULL;
	
    private String                  m_version = null;
	private Tornado				  	m_tornado = null;
	private boolean					m_baseCodeInPlace = false;
	private JarClassLoader			m_jarClassLoader = null;
	private DisconnectionHandler	m_disconnectionHandler = null;
	
	/**
	 * Guards m_state inside getState and setState.
	 */
	private Object					stateLock = null;

	
	/**
	 * Holds live transport connections keyed by ConnectionMonitor ID. initMsgXPort adds entries
	 * and handleDisconnection removes them.
	 */
	private Hashtable<Long, ConnectionMonitor>	m_connections;
    
    /**
     * These addresses go into every TornadoSetup payload and are replaced by each startup call.
     */
    private long                    m_serverAddr = 0;
    private long                    m_agentAddr = 1;


	//--- Constructors
    public TornadoContainer() {
    	stateLock = new Object();
    	m_connections = new Hashtable<Long, ConnectionMonitor>();
	}

    /**
     * This must run before startup or any connection method, because those dereference m_tornado.
     * It wraps the boot loader in a jcore JarClassLoader and moves state to STARTED.
     */
    public void initialize(String serverID, Tornado tornado, String workingFolder, 
    						com.hp.nis.tornado.boot.JarClassLoader jcl){
    	m_jarClassLoader = new JarClassLoader(jcl);
		m_version = "1.0";
		m_svrID = serverID;
		m_tornado = tornado;
		// The trace shows the previous static folder, which is null or was set by an earlier
		// initialize.
		m_tornado.trace(5, "\n*******\n Setting Working folder " +  s_workingFolder + "->" + workingFolder);
		s_workingFolder = workingFolder;
        
        setState(TornadoState.STARTED);
    }

	public String	getWorkingFolder() {
		return s_workingFolder;
	}
	
	public String	getServerID() {
		return m_svrID;
	}
	
	public String	getVersion() {
		return m_version;
	}
	
	public void		setVersion(String version) {
		m_version = version;
	}
	
	/**
	 * Returns the TornadoState ordinal, which is the number sendState writes.
	 */
	public int 		getState() {
		synchronized(stateLock) {
			return m_state.ordinal();
		}
	}
	
	/**
	 * Reached from ConnectionMonitor.connectionTerminated after the monitor has been signalled.
	 * Only the monitor's reconnect flag is passed on to Tornado.
	 */
	public void		connectionTerminated(int code, String desc, ConnectionMonitor cm) {
		m_tornado.connectionLost(cm.needReconnect());
	}
	
    //------------------------------------------------------------------------
    
	private void	setState(TornadoState state) {
		synchronized(stateLock) {
			m_tornado.trace(10, "[TORNADO_CONTAINER] Changing state [" + m_state.ordinal() + ":" + m_state + "] ---> [" + 
					state.ordinal() + ":" + state + "]");
			m_state = state;
		}
	}
    
    /**
     * Blocks the calling thread for the life of the connection and returns 2 on every path,
     * including the early exits. m_framework is dereferenced unchecked, so startup must have
     * succeeded first.
     */
    public int     initMsgXPort(DataOutputStream dos, DataInputStream dis, 
			boolean isReconnect, boolean needReconnection, long serverTimeStamp) {
        ServerComponentMgr cmgr = m_framework.getComponentMgr();
        LocalEventServer evSvr = (LocalEventServer)cmgr.getInterface("EVENT_SERVER");
        
        if(evSvr == null)
        	return 2;

        if(sendAck(dos, "MsgXport", null) == false)
        	return 2;
        
        // State becomes CONNECTED only after the ack has been written.
        setState(TornadoState.CONNECTED);
        
        ConnectionMonitor cm = new ConnectionMonitor(needReconnection, this);
        
	    // This is the payload for the TornadoSetup handler. Slot 3 is the monitor ID, which
	    // handleDisconnection later expects in its own payload as the key into m_connections.
	    Object[]  parms = new Object[8];
	    parms[0] = dis;
	    parms[1] = dos;
	    parms[2] = isReconnect;
	    parms[3] = cm.getID();
	    parms[4] = m_agentAddr;
	    parms[5] = m_serverAddr;
	    parms[6] = serverTimeStamp;
	    parms[7] = m_tornado.getAgentType();
	    // The monitor is registered before the event is posted, so it can already be found if a
	    // disconnect for this ID follows.
	    m_connections.put(cm.getID(), cm);
	    evSvr.postEvent(new SEvent("TornadoSetup", 1, parms));
	    
	    m_tornado.trace(5, "*** Sleeping until connection is closed ****");
	    m_tornado.setStateXportConnected();
	    // Released by notifyDisconnection, which comes from handleDisconnection or from
	    // UpdateListener when a restart is requested.
	    cm.waitForDisconnection();
	    m_tornado.trace(5, "**** Waking up!   ****");
	    
	    m_tornado.setStateConnectionLost();
        
        return 2;
    }
    
    /**
     * Unlike initMsgXPort, this returns 1 at once after posting ProxySetup and leaves the streams
     * with the framework. It returns 2 when there is no event server or the ack fails.
     */
    public int initProxy(DataOutputStream dos, DataInputStream dis, String sCmd)
    {
        ServerComponentMgr cmgr = m_framework.getComponentMgr();
        LocalEventServer evSvr = (LocalEventServer)cmgr.getInterface("EVENT_SERVER");
        
        if(evSvr == null)
        	return 2;
        
        if(sendAck(dos, sCmd, null) == false)
           	return 2;
        
	    Object[]  parms = new Object[3];
	    parms[0] = dis;
	    parms[1] = dos;
        parms[2] = sCmd;
        
	    evSvr.postEvent(new SEvent("ProxySetup", 1, parms));

	    m_tornado.trace(5, "**** PROXY CONNECTION setup   ****");
        
        return 1;
    }

    /**
     * Synchronized and idempotent: once m_framework is set, it returns true without rechecking
     * anything. On false, startup calls shutdown, which also terminates a framework that was
     * created before the failure.
     */
    private synchronized boolean startupFramework() {
    	
    	if(m_framework != null)
    		return true; //framework already started
    	
        // For example, working folder "work" gives work/config/Tornado.cfg, using the platform
        // separator.
        String sCfgFile = s_workingFolder + File.separator + "config" + File.separator + "Tornado.cfg";
        
        m_tornado.trace(5, "******************************************************************************\n" +
        		"Starting up server using: " + sCfgFile);
        
        ServiceDescriptor sd = null;
        try {
            sd = new ServiceDescriptor(sCfgFile);
            
            //--- Set VERBOSE when verbosity is enabled
            if ( m_tornado.getVerbosity() > 0 )
            	sd.setBooleanValue("VERBOSE", true);

            //--- store the working directory and server ID
            sd.substituteVariable("$FW_WORKING_DIR", s_workingFolder);
            sd.setStringValue("fwWorkingFolder", s_workingFolder);
            sd.setStringValue("ServerID", this.m_svrID);
        }
        catch (FileNotFoundException fnfe) {
        	m_tornado.trace(5,fnfe.getMessage());
        	m_tornado.trace(5, "Config file " + sCfgFile + " not found!");
            return false;
        }
        catch (IOException e) {
            System.err.println("Error reading DB file: " + e);
            return false;
        }	   
        
        try
        {
	        FrameworkMonitor monitor = new FrameworkMonitor();
	
	        m_framework = new ServerFramework( sd, false, monitor );
	        System.out.println(monitor.toString());

	        LocalLoggerService lls = null;
	        
	        //  Capture std err and out
	        if (m_tornado.logStdErr() || m_tornado.logStdOut()) {
		        // These replace the process-wide System.err and System.out with TraceStreams that
		        // wrap the current streams, at levels 1 and 5.
		        lls = LocalLoggerService.getLocalLoggerService(m_framework.getComponentMgr());
		        if (m_tornado.logStdErr()) {
			        Tracer   tError = lls.getTracer("err", "CoreServices.err", "err");
	                TraceStream   tsError = new TraceStream(tError, 1, System.err);
	                System.setErr(tsError);
		        }
		        if (m_tornado.logStdOut()) {
			        Tracer   tOut = lls.getTracer("out", "CoreServices.out", "out");
	                TraceStream   tsOut = new TraceStream(tOut, 5, System.out);
	                System.setOut(tsOut);
		        }
	        }

	        
	        //	register with local event listener to be notified when server is disconnected
	        ServerComponentMgr cmgr = m_framework.getComponentMgr();
	        LocalEventServer evSvr = (LocalEventServer)cmgr.getInterface("EVENT_SERVER");
	        
	        // m_framework is already assigned here. If this returns false, startup shuts it down.
	        if(evSvr == null)
	        	return false;
	        
	        // The constructor starts its worker thread immediately, and shutdown stops it.
	        m_disconnectionHandler = new DisconnectionHandler();
	        evSvr.addListener("MsgXportStatus",  
	        				m_disconnectionHandler);
	        evSvr.addListener("NewConnection",
					new NewConnectionRequestHandler());
	        
	        evSvr.addListener("AGENT_SHUTDOWN",
					new ShutdownListener());
	        evSvr.addListener("AGENT_UPDATE",
					new UpdateListener());
	        
	        // The load check runs only after the listeners are registered, so a failed start stops
	        // them with the framework in shutdown.
	        if ( !monitor.isLoaded() || !monitor.isStarted() ) {
	            System.err.println("***** ERROR STARTING JCORE FRAMEWORK **********");
	            return false;
	        }
	    } catch (DBParseException e) {
			e.printStackTrace();
			return false;
        } catch (IOException e) {
			e.printStackTrace();
			return false;
        }
    	
    	return true;
    }
    
	public int  startup(DataOutputStream dos, long agentAddr, long serverAddr) {
		
		m_serverAddr = serverAddr;
		m_agentAddr = agentAddr;
		
		// Stays -1 unless setupBaseCode and startupFramework both return true. Because of
		// short-circuiting, the framework is not tried after a false base-code step.
		int rv = -1;
		if(setupBaseCode() && startupFramework())
			rv = 0;
		else
			shutdown();
		
		if(rv == 0)
			setState(TornadoState.FW_RUNNING);
		
		return rv;
    }

    /**
     * Copies the "base" folder, relative to the process's current directory, into the working
     * folder once per instance; later calls skip the copy. It returns true whenever it completes.
     */
    private synchronized boolean setupBaseCode() {
    	
    	if(m_baseCodeInPlace == false) {
    		File src = new File("base");
    		File dst = new File(s_workingFolder);
    		FileUtils.copyFolder(src, dst, false, null);
    		m_baseCodeInPlace = true;
    	}
    	
    	return m_baseCodeInPlace;
    }

    
    /**
     * Can run more than once, because each part is set to null after being stopped. A second call
     * therefore only resets state to STARTED.
     */
    public void shutdown() {
        if (m_framework != null) {
        	m_framework.terminate();
        	m_framework = null;
        }
        if (m_disconnectionHandler != null) {
        	m_disconnectionHandler.shutdown();
        	m_disconnectionHandler = null;
        }
        setState(TornadoState.STARTED);
    }

    //------------------------------------------------------------------------------
    
    private boolean  sendAck(DataOutputStream dos, String command, String body) {
    	if(body == null)
    		body = "";
    	
        // For example, command MsgXport with no body gives "AckMsgXport {", an empty line, then
        // "}", sent with writeUTF's length prefix.
        String sReply = "Ack" + command + " {\n" + body + "\n}\n";
        try {
	        dos.writeUTF(sReply);

	        return true;
        }
        catch (IOException e) {
        	e.printStackTrace();
        }
        
        return false;
    }

    public void	sendState(DataOutputStream dos) {
        // The state is sent as the ordinal from getState, not as the enum name.
        String sState = "TornadoState {\n" + " State=" + getState() + "\n }\n";
        try {
	        dos.writeUTF(sState);
        }
        catch (IOException e) {
        	e.printStackTrace();
        }
    }


	
    /**
     * Queues MsgXportStatus events whose ID is 2; events with any other ID are ignored. One worker
     * thread takes them from the queue and handles them one at a time, in arrival order, away from
     * the event server's calling thread.
     */
    private class DisconnectionHandler extends LocalEventListener implements Runnable {
    	
    	public DisconnectionHandler() {
    		workerThread = new Thread(this);
    		workerThread.start();
		}
    	
        public void processEvent(SEvent event){
           int option = (int) event.getID(); 
           if(option == 2) {
              eventQ.add(event);	// Wake up!, you have more work to do :-)
           }
				   
        }
        
        private void handleDisconnection(SEvent event) {
            
        	// The payload is expected as code (Integer), description (String) and connection ID
        	// (Long), in that order.
        	Object[] args = (Object[])event.getPayload();
            
            m_tornado.trace(5, "Received Disconnect event! " + s_disconnection_count++);
            m_tornado.trace(5, " Connection ID = " + args[2]);
            
            // State becomes DISCONNECTED even when the ID matches no known monitor.
            setState(TornadoState.DISCONNECTED);
            
            try
            {		
				Integer code = (Integer)args[0];
				String desc = (String)args[1];
				long id = ((Long)args[2]).longValue();
				
				ConnectionMonitor cm = m_connections.get(id);
				
				if(cm != null)
					cm.connectionTerminated(code.intValue(), desc);
				
				traceConnections();
				
				// Removal comes after notification, so traceConnections still lists the closing
				// ID.
				m_connections.remove(id);
				
            }
            catch(NullPointerException npe) {
            	npe.printStackTrace();
            }
            catch(IndexOutOfBoundsException iobe) {
            	iobe.printStackTrace();
            }
            
        }
        
        private void traceConnections() {
        	Enumeration<Long> en = m_connections.keys();
        	m_tornado.trace(5, "-------------- Connections:");
        	while(en.hasMoreElements()) {
        		Long l = en.nextElement();
        		m_tornado.trace(5, "----------------------- " + l);
        	}
        }
        
    	private volatile boolean shutdown = false;
    	private Thread workerThread;
        /*
         *  Synchronized queue used to queue client events.
         *  This thread will take events and process them sequentially.
         */
        private BlockingQueue<SEvent> eventQ = new LinkedBlockingQueue<SEvent>();
        
    	@Override
    	public void run() {
    		// The interrupt from shutdown breaks take(), and the flag then ends the loop. eventQ
    		// is set by its field initializer before the constructor starts this thread.
    		while(!shutdown) {
    			try {
    				if(eventQ != null) {
    					SEvent e = eventQ.take();
    					handleDisconnection(e);
    				}
    			}
    			catch (InterruptedException e) {
    				//Blocking thread was interrupted, shutdown this thread.
    				shutdown = true;
    				continue;
    			}
    		}
    	}
    	
    	//Stop the worker thread by interrupting it.
    	public void shutdown() {
    		shutdown = true;
    		workerThread.interrupt();
    	}
	}   
    
    private class NewConnectionRequestHandler extends LocalEventListener {
        public void processEvent(SEvent event) {
            
        	// The event ID is used as the identifier passed to openTCPConnection.
        	long id = event.getID();
            m_tornado.openTCPConnection(id);
       }
	}
    
    private class ShutdownListener extends LocalEventListener {
        public void processEvent(SEvent event){
			m_tornado.restartTornadoService();
       }
	}
    
    private class UpdateListener extends LocalEventListener {
    	
    	/**
    	 * Copies a fixed set of agent keys, with defaults for absent ones: both ports fall back to
    	 * 51111, InitConnection to true, Restart to false, and strings to null.
    	 */
    	private EasyProperties copyProperties(PropertyDB properties) {
    		EasyProperties agentChanges = new EasyProperties();
    		agentChanges.setStringValue("Name", properties.getString(null, "Name", null));
    		agentChanges.setStringValue("Description", properties.getString(null, "Description", null));
    		agentChanges.setStringValue("Password", properties.getString(null, "Password", null));
    		agentChanges.setBooleanValue("InitConnection", properties.getBoolean(null, "InitConnection", true));
    		agentChanges.setStringValue("ServerIP", properties.getString(null, "ServerIP", null));
    		agentChanges.setStringValue("ServerPassword", properties.getString(null, "ServerPassword", null));
    		agentChanges.setIntValue("ServerPort", properties.getInteger(null, "ServerPort", 51111));
    		agentChanges.setStringValue("EncryptionType", properties.getString(null, "EncryptionType", null));
    		agentChanges.setIntValue("Port", properties.getInteger(null, "Port", 51111));
    		agentChanges.setBooleanValue("Restart", properties.getBoolean(null, "Restart", false));
    		
    		return agentChanges;
    	}
        public void processEvent(SEvent event){
        	PropertyDB changes = (PropertyDB)event.getPayload();
        	
        	// -1 marks an update with no ConnectionID. No monitor can match it, because IDs start
        	// at 1.
        	Long xportConnectionID = changes.getLong(null, "ConnectionID", -1L);
        	
        	EasyProperties properties = copyProperties(changes);
        	
        	boolean restart = properties.getBooleanValue("Restart", false);
       	
			m_tornado.updateRequest(properties, true);
			
			// The update is always applied first. The connection is signalled only when Restart is
			// true and the ID matches a live monitor.
			if(restart) {
	            ConnectionMonitor cm = m_connections.get(xportConnectionID);
	            if(cm != null) {
	            	// This wakes the thread in initMsgXPort but leaves the entry in m_connections,
	            	// which only handleDisconnection removes.
	            	cm.notifyDisconnection();
	            	m_tornado.trace(5, "[UpdateListener::processEvent] ConnectionMonitor was notified to close connection on connection ID = " + xportConnectionID);
	            }
			}
			
       }
	}
    

}
