/*
 * Tracks one transport connection. A thread blocks in waitForDisconnection on the MtxEvent until
 * notifyDisconnection or connectionTerminated signals it. Each instance takes its ID from a
 * synchronized static counter that starts at 1.
 */
package com.hp.nis.tornado.container;

import com.hp.jcore.util.MtxEvent;

public class ConnectionMonitor
{
	//--- Members
	protected MtxEvent         	    m_mtx = new MtxEvent();
	protected boolean               m_reconnect;
	protected TornadoContainer		m_tornadoContainer;
    private   long                  m_id;
	
	
	  //--- Constructors
	ConnectionMonitor(boolean reconnect, TornadoContainer tornadoContainer) 
    {
		m_reconnect = reconnect;
		m_tornadoContainer = tornadoContainer;
        m_id = getNextID();
	}
	
	public void   waitForDisconnection() 
    {
		m_mtx.waitForSignal();
	}
	
	public void   notifyDisconnection()
    {
		m_mtx.signalEvent();
	}
	
	public  boolean needReconnect() 
    {
		return m_reconnect;
	}
    
    public long  getID()
    {
        return m_id;
    }
	
	public  void  connectionTerminated(int code, String desc)
	{
		// This signals first, so the waiting thread is released even if the container call throws.
		notifyDisconnection();
		m_tornadoContainer.connectionTerminated(code, desc, this);
	}
	
    private static long 	s_nextID = 1;
    
    private static synchronized long getNextID()
    {
        return s_nextID++;
    }
}
