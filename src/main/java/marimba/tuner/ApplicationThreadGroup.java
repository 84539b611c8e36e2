/*
 * Puts a channel's threads in a thread group named channel + "-Group" that carries the given class
 * loader.
 */
package marimba.tuner;

import marimba.persist.ClassLoaderThreadGroup;
import marimba.persist.URLClassLoader;

/**
* ApplicationThreadGroup - A ThreadGroup associated with ApplicationThread
**/
class ApplicationThreadGroup extends ClassLoaderThreadGroup {

	ApplicationThreadGroup(String channel, URLClassLoader ucl) {
		super(channel + "-Group", ucl);
		// Caps thread priority in this group at 8 (NORM_PRIORITY 5 plus 3).
		setMaxPriority(Thread.NORM_PRIORITY + 3);
	}

}
