package marimba.protocol;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

import marimba.desktop.FileSystem;

/** 
 * The installation request object.  It installs the part of the
 * channel's holding area below the install path into the channel.
 *
 * @see     ChannelRequest
 */
public class InstallRequest extends ChannelRequest implements DiffMgr {
    /** Debugging mode */
    public static boolean debug = false;

    protected File installdir ;
    protected File holdingdir ;
    protected String installPath ;
    // Used for diff manager interface.
    Vector cmds ;

    /** Create a default installation request.
     *
     * @param   channel     The parent channel.
     */
    public InstallRequest(Channel channel) {
        this(channel, "");
    }

    /** Create an installation request.
     * @param   channel     The parent channel.
     * @param   installPath The path to install.
     */
    public InstallRequest(Channel channel, String installPath) {
        this(channel, ProtocolConstants.INSTALL_REQUEST, installPath);
    }

    /** Create an installation request.  Full control version.
     *
     * @param   channel     The parent channel.
     * @param   reqType     The request type.
     * @param   installPath The path to install.
     */
    public InstallRequest(Channel channel,
                          int reqType,
                          String installPath) {
        super(channel, reqType);
        this.installPath = installPath ;
    }

    /** Called from request's run method to initiate the request.
     * Function of base class
     */
    protected void initiateRequest() {
        Index holding = channel.holdingAreaIndex;
        Index indexFrom;
        Index indexTo;

        // nothing held, nothing to install
        if ( holding == null ) {
            setStatus(ProtocolConstants.DONE) ;
            return ;
        }

        String np = Index.toIndexFormat(installPath);

        indexFrom = holding.pathToIndex(np) ;

        // nothing in the install path, sorry
        if ( indexFrom == null ) {
            setStatus(ProtocolConstants.DONE) ;
            return ;
        }

        // When only part of the holding area is installed, graft that
        // subtree into a copy of the channel index; otherwise the whole
        // holding area becomes the new index.
        if ( indexFrom != holding ) { // do matching by pointer
            indexTo = (Index)channel.index.clone();
            indexTo.replaceSubTree(np, indexFrom) ;
        } else {
            indexTo = holding ;
        }
        
        try {
            if ( !channel.usingMD5FileSystem() ) {
                // need the compare because stuff in holding might not
                // be in index, and hence differ in state

                cmds = new Vector() ;
                Index.compare(indexTo, channel.index, this);
                if ( !updateFS(cmds) ) return ;
            }

            // make sure extent computed after copying
            indexTo.getSize();

            channel.saveIndex(indexTo, ProtocolConstants.INDEX_CHECKSUMS | ProtocolConstants.INDEX_SIZE) ;
        }
        catch (IOException ex) {
            ex.printStackTrace();
            setError(ProtocolConstants.ERROR_FILE_IO,
                     "Couldn't update channel index: " + ex);
            return;
        }

        // the whole holding area was installed, so drop it
        if ( indexFrom == holding ) {
            FileSystem.remove(channel.getHoldingDirectory()) ;
            channel.holdingAreaIndex = null ;
        }

        startGC() ;

        setStatus(ProtocolConstants.DONE);
    }

    public void delete(Index i) {
        if (i.getPath().startsWith(installPath))
            cmds.addElement(new FileCommand(i, ProtocolConstants.DELETE_PATH)) ;
    }
    public void create ( Index idx ) {
        if (!idx.isDirectory && idx.getPath().startsWith(installPath))
            cmds.addElement(new FileCommand(idx, ProtocolConstants.CREATE_FILE)) ;
    }
    public void update ( Index a, Index b ) {
        if (!a.isDirectory && a.getPath().startsWith(installPath))
            cmds.addElement(new FileCommand(a, ProtocolConstants.UPDATE_FILE)) ;
    }

    public boolean updateFS(Vector cmds)
        throws IOException {
        ChannelManager mgr = channel.getManager();

        int n = cmds.size();
        FileInputStream fis;
        byte[] buf = new byte[4096];
        int len;
        FileCommand cmd;
        File src, dst;
        FileOutputStream fos;

        // Process all deletions first so that we don't end up in a
        // situation where a file is updated and then the file it was
        // placed in is subsequently deleted.
        //
        setStatus(ProtocolConstants.PROCESSING);
        initializeProgress(n);
        for (int i = 0; i < n; i++) {
            cmd = (FileCommand)cmds.elementAt(i);
            switch (cmd.type) {
              case ProtocolConstants.DELETE_PATH:
                addProgress(1);

                FileSystem.remove(channel.makeChannelFile(cmd.path.replace('/', File.separatorChar)));
                
                break;
            }
        }

        // Then copy created and updated files out of the MD5 file
        // system into the channel directory.
        //
        for (int i = 0; i < n; i++) {
            cmd = (FileCommand)cmds.elementAt(i);
            switch (cmd.type) {
              case ProtocolConstants.CREATE_FILE:
              case ProtocolConstants.UPDATE_FILE:

                src = new File(mgr.makeMD5Path(cmd.checksum));
                dst = channel.makeChannelFile(Index.toNativeFormat(cmd.path));
                
                fis = null;
                fos = null;
                try {
                    fis = new FileInputStream(src);
                    fos = FileSystem.createFile(dst);
                    while ((len = fis.read(buf, 0, buf.length)) > 0) {
                        fos.write(buf,0,len);
                    }
                }
                finally {
                    try {
                        if (fis != null)
                            fis.close();
                    }
                    catch (IOException ex) {
                    }

                    try {
                        if (fos != null)
                            fos.close();
                    }
                    catch (IOException ex) {
                    }
                }

                addProgress(1);
                break;
            }
        }

        // Erase the root of the MD5 file system unless channels share it.
        //
        if (!mgr.channelsShare) {
            FileSystem.remove(mgr.getFilesRoot());
        }

        return true;
    }

    public static void main(String args[]) {
        int argn = 0;
        if (args[argn].equals("-debug")) {
            ChannelManager.debug = true;
            ChannelRequest.debug = true;
            InstallRequest.debug = true;
            argn++;
        }
        String dir = args[argn++];
        ChannelManager mgr = new ChannelManager(dir, "transmitter.example", 80, null);
        mgr.initialize();

        Channel ch = mgr.getChannel(Channel.getChannelName(args[argn++]));

        ChannelRequest req = ch.install(args[argn++], null);

        req.waitUntilComplete();
        System.out.println("Install Extent = "+req.getExtent());
        if (req.getStatus() == ProtocolConstants.ERROR)
            System.out.println("[Failed: " + req.getErrorMessage()  + "]");
        else
            System.out.println("[Request succeeded]");
    }
}
