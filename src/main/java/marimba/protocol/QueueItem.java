package marimba.protocol;

/**
 * An item as stored in a Queue
 */
class QueueItem {
    Object	data;
    QueueItem	next;

    QueueItem(Object data) {
	this.data = data;
    }
}
