/*
 * Server-side channel that adds plugin loading and a tuner-facing index to Channel. newChannelHook
 * calls initPlugin, which reads plugin/properties.txt and builds a two-level class loader;
 * getPlugin later uses it to create the plugin once and cache it. setIndex keeps the full index, a
 * copy with the plugin subtree removed for tuners, and an IndexRef for the current index file.
 */
package marimba.transmitter;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

import marimba.persist.URLClassLoader;
import marimba.plugin.Plugin;
import marimba.protocol.Channel;
import marimba.protocol.Index;
import marimba.util.Props;

public class ServerChannel extends Channel {
    final static int DIR_MASK = 31;

    Server server;
    String pluginName;
    Plugin plugin;
    URLClassLoader loader;
    Index tunerIndex;

    Hashtable indexRefs = new Hashtable();
    IndexRef currentRef;

    ServerChannel(Server server, String group) {
        super(server, group);
        this.server = server;
    }

    protected void newChannelHook() {
        initPlugin();
    }

    //
    // This method reads the plugin "properties" file for the channel to
    // determine if a plugin should be invoked.  If so, the plugin class
    // loaders are set up.
    //
    void initPlugin() {
        String name = "plugin" + File.separator + "properties.txt";
        File propFile = getChannelFile(name);
        Props props = new Props(null, propFile.getPath());
        // Without a loadable plugin properties file, pluginName stays null and getPlugin falls
        // back to the base Plugin.
        if (props == null || !props.load()) return;
        pluginName = props.getProperty("main");
        if (pluginName == null) {
            server.error("Couldn't initialize plugin for " + this + "\nNo main defined");
            return;
        }
        String rootPath = channelRoot + File.separator;
        // The channel's properties
        props = getProperties();
        try {
            URL rootURL = new URL("file:" + rootPath.replace(File.separatorChar, '/'));
            URL codeBaseURL;
            String codeBase;
            if (props != null && (codeBase = props.getProperty("codebase")) != null) {
                if (!codeBase.endsWith("/")) {
                    // Adding the slash makes URL resolution treat the codebase as a directory:
                    // "lib" becomes "lib/" and resolves to the channel root's lib directory.
                    codeBase = codeBase + "/";
                }
                codeBaseURL = new URL(rootURL, codeBase);
            } else {
                codeBaseURL = rootURL;
            }
            String pluginPath = makeChannelFile("plugin/").getPath();
            pluginPath = pluginPath.replace(File.separatorChar, '/') + "/"; // File drops the trailing slash
            loader = new PluginClassLoader(null, codeBaseURL, this);
            // The plugin directory loader is chained on top of the codebase loader, which is
            // passed as its parent.
            loader = new PluginClassLoader(loader, new URL("file:" + pluginPath), this);
        } catch (MalformedURLException u) {
            u.printStackTrace();
            // pluginName is cleared before the exception is thrown.
            pluginName = null;
            throw new RuntimeException("Internal error!");
        }
    }

    /**
     * Creates the plugin on first call under the channel lock and reuses it afterwards; a null
     * class name gives a base Plugin, and any creation failure is logged and turned into a
     * RuntimeException.
     */
    synchronized Plugin getPlugin() {
        Plugin p = null;
        Class pClass = null;
        if ((p = plugin) == null) {
            try {
                pClass = getPluginClass();
                if (pClass == null) {
                    p = plugin = new Plugin();
                } else if (pClass != null) {
                    p = plugin = (Plugin) pClass.newInstance();
                }
                p._construct(this, server);
                return p;
            } catch (ClassNotFoundException c) {
                server.error(c.toString());
                c.printStackTrace();
            } catch (Exception e) {
                server.error(e.toString());
                e.printStackTrace();
            }
            throw new RuntimeException("Couldn't create plugin for: " + this);
        }
        return p;
    }

    public Class getPluginClass() throws ClassNotFoundException {
        // Needs initPlugin to have set loader whenever pluginName is non-null.
        return (pluginName == null ? null : loader.loadClass(pluginName));
    }

    public synchronized void setIndex(Index index, File self) {
        super.setIndex(index, self);
        mapIndex(index);
        this.tunerIndex = index;

        if (index != null) {
            if (index.pathToIndex("plugin") != null) {
                // The index is cloned so that this.index keeps its plugin subtree while tunerIndex
                // drops it and is revalidated.
                this.tunerIndex = (Index) index.clone();
                this.tunerIndex.replaceSubTree("plugin", null);
                tunerIndex.validate();
            }
        }

        // The previous reference is released before currentRef is replaced; every ref is also kept
        // in indexRefs, keyed by itself.
        if (currentRef != null) currentRef.removeReference();

        if (self!=null) {
            // Records the index file and its modification time along with both indexes.
            currentRef = new IndexRef(this, this.index, this.tunerIndex, self, self.lastModified());
            indexRefs.put(currentRef, currentRef);
        } else {
            currentRef = null;
        }
    }

    public IndexRef getIndexRef() {
        return currentRef;
    }

    public Server getServer() {
        return server;
    }

    public int getSize() {
        // The field is read once into a local; the result is -1 while no index is set.
        Index tunerIndex = this.tunerIndex;
        if (tunerIndex != null) {
            return tunerIndex.getSize();
        }
        return -1;
    }

    protected int determineFStype  (Index index) {
        // Every index is treated as MD5-checksummed, whatever its contents.
        return FS_MD5;
    }
}
