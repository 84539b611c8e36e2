package marimba.persist;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Loads classes from a base URL, after a parent URLClassLoader or before it (child-first)
 * when parentFirst is false. java.* and the program's own classes always come from the
 * application class loader, so loaded classes share its types.
 */
public class URLClassLoader extends ClassLoader {
    protected URL url;
    protected boolean parentFirst = true;
    URLClassLoader parent;
    String rootPath;

    public URLClassLoader(URLClassLoader parent, URL url) {
	this(parent, url, null);
    }

    /**
     * rootPath is the local directory the classes come from, if any.
     */
    public URLClassLoader(URLClassLoader parent, URL url, String rootPath) {
	super();
	this.parent = parent;
	this.url = url;
	this.rootPath = rootPath;
    }

    /**
     * Named so as not to clash with the final ClassLoader.getParent() of JDK 1.2.
     */
    public URLClassLoader getParent_2() {
	return parent;
    }

    public URL getUrl() {
	return url;
    }

    public String getRootPath() {
	return rootPath;
    }

    protected synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
	Class c = findLoadedClass(name);
	if (c == null) {
	    try {
		c = findSystemClass(name);
	    } catch (ClassNotFoundException e) {
		if (name.startsWith("java."))
		    throw e;
	    }
	}
	if (c == null) {
	    if (parentFirst) {
		c = loadFromParent(name);
		if (c == null)
		    c = loadHere(name);
	    } else {
		c = loadHere(name);
		if (c == null)
		    c = loadFromParent(name);
	    }
	}
	if (c == null)
	    throw new ClassNotFoundException(name);
	if (resolve)
	    resolveClass(c);
	return c;
    }

    private Class loadFromParent(String name) {
	if (parent == null)
	    return null;
	try {
	    return parent.loadClass(name, false);
	} catch (ClassNotFoundException e) {
	    return null;
	}
    }

    private Class loadHere(String name) throws ClassNotFoundException {
	try {
	    return load(name);
	} catch (IOException e) {
	    throw new ClassNotFoundException(name + ": " + e);
	}
    }

    /**
     * Loads the class file name.replace('.', '/') + ".class" under the URL, or returns
     * null when there is none.
     */
    protected Class load(String name) throws IOException, ClassNotFoundException {
	InputStream in;
	try {
	    in = new URL(url, name.replace('.', '/') + ".class").openStream();
	} catch (FileNotFoundException e) {
	    return null;
	}
	try {
	    return load(in, -1);
	} finally {
	    in.close();
	}
    }

    /**
     * Defines a class from the stream, which is read to its end; length is a size hint,
     * -1 when unknown.
     */
    protected Class load(InputStream in, int length) throws IOException {
	ByteArrayOutputStream buf = new ByteArrayOutputStream(length > 0 ? length : 4096);
	byte[] b = new byte[4096];
	int n;
	while ((n = in.read(b, 0, b.length)) >= 0)
	    buf.write(b, 0, n);
	b = buf.toByteArray();
	return defineClass(null, b, 0, b.length);
    }
}
