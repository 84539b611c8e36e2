package marimba.protocol;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Enumerates the items of a Queue, from the given head on.
 */
public class QueueEnumeration implements Enumeration {
    private QueueItem item;

    QueueEnumeration(QueueItem head) {
	item = head;
    }

    public boolean hasMoreElements() {
	return item != null;
    }

    public Object nextElement() {
	if (item == null) {
	    throw new NoSuchElementException();
	}
	Object data = item.data;
	item = item.next;
	return data;
    }
}
