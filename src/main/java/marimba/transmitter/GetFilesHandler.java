/*
 * Answers a batched file request: addFile queues one FileCommand per requested file, and process
 * then sends a files-follow header with the queue size, followed by each file with its checksum,
 * in queue order. The channel is set later through setChannel, which must happen before process
 * because process reads the plugin from serverChannel.
 */
package marimba.transmitter;

import java.io.IOException;
import java.util.Vector;

import marimba.protocol.FileCommand;
import marimba.protocol.Protocol;
import marimba.util.Checksum;

public
class GetFilesHandler extends Handler {
    Vector files = new Vector();

    GetFilesHandler () {
        super(null, null);
    }

    public void process (Protocol protocol) throws IOException {
        int           cmdCnt        = files.size();
        plugin = serverChannel.getPlugin();

        serverChannel.getManager();

        protocol.replyFilesFollow(cmdCnt);

        for (int i = 0; i < cmdCnt; i++) {
            FileCommand cmd = (FileCommand) files.elementAt(i);

            protocol.replyFileWithChecksum(this, cmd);
            // Adds each file's length to the inherited length field, which feeds the request log.
            length += cmd.length;
        }
    }

    public void addFile (Checksum md5, Checksum crc32, int mtime) {
        files.addElement(new FileCommand(md5, crc32, mtime));
    }

    //
    // used for logging
    //

    public void getLogBytes (ByteBuffer b) {
        // The log text has the form "/dir/getfiles?N", where N is the number of queued files.
        String dir = (channel == null) ? null : channel.getDirectory();

        b.append('/').append(dir).append("/getfiles?").append(files.size());
    }
}
