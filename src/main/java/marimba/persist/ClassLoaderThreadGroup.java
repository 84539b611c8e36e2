package marimba.persist;

/**
 * A thread group whose threads run code from one URLClassLoader.
 */
public class ClassLoaderThreadGroup extends ThreadGroup {
    URLClassLoader loader;

    public ClassLoaderThreadGroup(String name, URLClassLoader loader) {
	super(name);
	this.loader = loader;
    }

    public URLClassLoader getURLClassLoader() {
	return loader;
    }

    /**
     * Returns the loader of the nearest ClassLoaderThreadGroup around the current thread,
     * or null when there is none.
     */
    public static URLClassLoader getCurrentURLClassLoader() {
	ThreadGroup g = Thread.currentThread().getThreadGroup();
	while (g != null && !(g instanceof ClassLoaderThreadGroup))
	    g = g.getParent();
	return (g != null) ? ((ClassLoaderThreadGroup)g).loader : null;
    }
}
