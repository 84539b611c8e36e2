package marimba.protocol;

import java.io.File;

/**
 * Information about the tuner.
 */
public interface TunerContext {
    File getTunerRootDirectory();
    
    long getTunerID();
}
