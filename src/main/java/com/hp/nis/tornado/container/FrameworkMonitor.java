/*
 * Receives the jcore client framework's progress callbacks, prints each one to standard output,
 * and keeps running tallies. componentsUpToDate records the total number of components.
 * componentLoaded and componentStarted count their calls and AND each success flag into a result
 * that starts true, so a single failure keeps isLoaded or isStarted false from then on. toString
 * formats these tallies as a multi-line summary.
 */
package com.hp.nis.tornado.container;

import com.hp.jcore.framework.ClientFrameworkMonitor;
import com.hp.jcore.framework.ComponentInfo;

import java.util.Iterator;
import java.util.Vector;

public class FrameworkMonitor 
    implements ClientFrameworkMonitor 
{
    //--- MEMBERS
    private int iCount = 0;
    private int iLoaded = 0;
    private int iStarted = 0;
    private boolean bLoaded = true;
    private boolean bStarted = true;

    //--- METHODS
    public void componentDownloaded( ComponentInfo ci, boolean b ) {
        trace("ComponentDownloaded " + ci.getComponentName() + " " + b );
    }
    public void componentLoaded( ComponentInfo ci, boolean b ){
        iLoaded++;
        // With no calls this stays true. For example, flags true, false, true leave it false.
        bLoaded = b && bLoaded;
        trace("componentLoaded [" + iLoaded + "] " + ci.getComponentName() + " " + b );
    }
    public void componentStarted( ComponentInfo ci, boolean b ){
        iStarted++;
        bStarted = b && bStarted;
        trace("componentStarted [" + iStarted + "] " + ci.getComponentName() + " " + b );
    }
    public void componentsUpToDate( Vector vComponentInfo ) {
        // This overwrites the total rather than adding to it, so a later call replaces an earlier
        // count.
        iCount = vComponentInfo.size();
        ComponentInfo ci = null;
        for ( Iterator i = vComponentInfo.iterator(); i.hasNext(); ) {
            ci = (ComponentInfo)i.next();
            trace("componentsUpToDate " + ci.getComponentName() );
        }
    }
    public void foundMatchingService() {
        trace("foundMatchingService");
    }
    public void loginComplete(int status) {
        trace("loginComplete logonStatus = " + status );
    }
    public String toString() {
        return
            "Total Components:   " + this.iCount + "\n" +
            "Components Loaded:  " + this.iLoaded + "\n" +
            "Components Started: " + this.iStarted + "\n" +
            "Load Successful:    " + this.bLoaded + "\n" +
            "Started Successful: " + this.bStarted + "\n";
    }
    public boolean isLoaded() { return this.bLoaded; }
    public boolean isStarted() { return this.bStarted; }
    public void outOfDateComponents(Vector vComponentInfo) {
        ComponentInfo ci = null;
        for ( Iterator i = vComponentInfo.iterator(); i.hasNext(); ) {
            ci = (ComponentInfo)i.next();
            trace("outOfDateComponents " + ci.getComponentName() );
        }
    } 

    private void trace( String s ){
        System.out.println(s);
    }
}
