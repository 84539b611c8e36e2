/*
 * Callback interface extending DiffMgr that is told of checksum and encode steps per file and
 * receives warnings.
 */
package marimba.transmitter;

import marimba.protocol.DiffMgr;

interface PutbackObserver extends DiffMgr {
    void notifyChecksum(String filename, boolean start);
    void notifyEncode(String filename);
    void issueWarning(String warning);
}
