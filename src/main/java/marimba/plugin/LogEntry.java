/*
 * Holds one client log record: its millisecond timestamp and raw payload bytes.
 */
package marimba.plugin;

public class LogEntry
{
    public long timestamp;
    public byte[] data;

    LogEntry(long timestamp, byte [] data)
    {
        this.timestamp = timestamp;
        this.data = data;
    }
}
