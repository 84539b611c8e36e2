package marimba.protocol;

import java.util.Hashtable;

/**
 * A request about one channel, on the tuner side (ChannelRequest) or the
 * transmitter side (transmitter.Handler). Requests read from one connection
 * are chained through next.
 */
public class Request {
    /**
     * Command types, the same values as in ProtocolConstants.
     */
    public static final int CMD_CREATE_FILE = ProtocolConstants.CREATE_FILE;
    public static final int CMD_CREATE_DIR = ProtocolConstants.CREATE_DIRECTORY;
    public static final int CMD_UPDATE_FILE = ProtocolConstants.UPDATE_FILE;
    public static final int CMD_DELETE = ProtocolConstants.DELETE_PATH;

    public Channel channel;
    public Index index;
    public byte[] loggingData;
    public byte[] profileData;
    public Request next;

    /**
     * Attributes sent with the request, byte[] values by name.
     */
    Hashtable attributes;

    protected Request(Channel channel, Index index) {
	this.channel = channel;
	this.index = index;
    }

    public void setChannel(Channel channel) {
	this.channel = channel;
    }

    public byte[] getProfileData() {
	return profileData;
    }

    public void setProfileData(byte[] data) {
	profileData = data;
    }

    /**
     * Sets the profile data to the low 8 bits of each char of s.
     */
    public void setProfileData(String s) {
	byte[] b = new byte[s.length()];
	s.getBytes(0, b.length, b, 0);
	profileData = b;
    }

    public byte[] getLoggingData() {
	return loggingData;
    }

    public void setLoggingData(byte[] data) {
	loggingData = data;
    }

    public void addAttribute(String key, byte[] value) {
	if (attributes == null) {
	    attributes = new Hashtable();
	}
	attributes.put(key, value);
    }
}
