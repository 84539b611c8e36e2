package marimba.transmitter;

import java.io.File;
import java.util.Vector;

import marimba.desktop.FileSystem;
import marimba.protocol.FileCollector;
import marimba.util.Props;
import marimba.util.QuickSort;

/**
 * Collects files for a transmitter content dir
 */
public class TransmitterFileCollector extends FileCollector {
    Vector list = new Vector();
    int totalSize; // total size of collected files
    Props props;

    /**
     * props is set only by this constructor, and finish reads it.
     */
    public TransmitterFileCollector(Server server) {
	this(server.getFilesRoot());
	addChannelManager(server); // keep the files of every current index
	props = server.props;
    }

    public TransmitterFileCollector(String root) {
	super(root);
    }

    protected File makeFile(String path) {
	return new SortableFile(path);
    }

    /**
     * Every collected file counts toward totalSize, including those swept from the diffs
     * directory.
     */
    protected void process(File file) {
	list.addElement(file);
	totalSize += file.length();
    }

    protected void finish() {
	// Also collect the files in the diffs directory {root}/../diffs
	sweepFS(null, root+File.separator+".."+File.separator+"diffs", null);

	// server.cachesize is in megabytes, e.g. 32 gives 33,554,432 bytes. At or under the limit,
	// nothing is removed.
	int maxSize = Integer.parseInt(props.getProperty("server.cachesize", "32")) * 1024 * 1024;
	if (totalSize <= maxSize) {
	    return;
	}

	// Sort by age
	int count = list.size();
	SortableFile files[] = new SortableFile[count];
	list.copyInto(files);
	QuickSort.sort(files, 0, count, null);

	// Flush the oldest files
	for (int i = 0; i < count && totalSize > maxSize; i++) {
	    File file = files[i];
	    totalSize -= file.length();
	    FileSystem.remove(file);
	}
    }

    public String toString() {
	return "TransmitterFileCollector[root="+root+"]";
    }
}
