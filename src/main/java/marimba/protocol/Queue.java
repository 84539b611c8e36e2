package marimba.protocol;

/**
 * A FIFO queue
 */
public class Queue {
    private QueueItem head;
    private QueueItem tail;
    private int       queueSize;

    /**
     * Returns an element off the queue, or null if the request timed out
     * @param timeout milliseconds to wait, or zero to block indefinitely.
     */
    public synchronized Object get(int timeout) throws InterruptedException {
	while (head == null) {
	    wait(timeout);
	    if (timeout != 0) break;
	}
	QueueItem item = head;
	if (head == null) return null;
	if ((head = head.next) == null) {
	    tail = null;
	}
	queueSize--;
	return item.data;
    }

    /**
     * Returns an element off the queue
     */
    public synchronized Object get() throws InterruptedException {
	return get(0);
    }

    /**
     * Adds an element to the queue	
     */
    public synchronized void put(Object data) {
	QueueItem item = new QueueItem(data);
	if (head==null) {
	    head = item;
	} else {
	    tail.next = item;
	}
	tail = item;
	queueSize++;
	notify();
    }

    /**
     * Adds an element to the front of the queue
     */
    public synchronized void putFront(Object data) {
	QueueItem item = new QueueItem(data);
	item.next = head;
	head = item;
	if (tail == null) {
	    tail = item;
	}
	queueSize++;
	notify();
    }

    /**
     * Does the queue contain the item?
     */
    public synchronized boolean contains(Object data) {
	for (QueueItem item = head; item != null; item = item.next) {
	    if (item.data == data) {
		return true;
	    }
	}
	return false;
    }

    /**
     * Remove an item from the queue
     *
     * @return whether the item was removed successfully or not
     */
    public synchronized boolean remove(Object data) {
	QueueItem item = head;
	QueueItem prev = null;

	while (item != null) {
	    if (item.data == data) {
		if (prev != null) {
		    prev.next = item.next;
		    if (item == tail) {
			tail = prev;
		    }
		} else {
		    if ((head = head.next) == null) {
			tail = null;
		    }
		}
		queueSize--;
		return true;
	    }
	    prev = item;
	    item = item.next;
	}
	return false;
    }
	
    /**
     * Returns the number of items in the queue
     */
    public int size() {
	return queueSize;
    }

    /**
     * Returns an enumeration of the items in the queue in the order in which
     * they will be got.
     */
    public QueueEnumeration getElements() {
	return new QueueEnumeration(head);
    }
}
