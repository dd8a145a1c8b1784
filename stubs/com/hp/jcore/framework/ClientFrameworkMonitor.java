// Stand-in for the jcore framework's ClientFrameworkMonitor (the framework can't be had).
package com.hp.jcore.framework;

import java.util.Vector;

/** The framework's startup callbacks. */
public interface ClientFrameworkMonitor {
	void componentDownloaded(ComponentInfo ci, boolean success);
	void componentLoaded(ComponentInfo ci, boolean success);
	void componentStarted(ComponentInfo ci, boolean success);
	void componentsUpToDate(Vector<ComponentInfo> components);
	void outOfDateComponents(Vector<ComponentInfo> components);
	void foundMatchingService();
	void loginComplete(int status);
}
