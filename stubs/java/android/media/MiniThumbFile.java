/*
 * Stand-in for the hidden framework class android.media.MiniThumbFile, which older Android
 * releases had and SDK 35 no longer ships. Only reset() is called: it closes the cached mini
 * thumbnail files, and this stand-in keeps none.
 */
package android.media;

/**
 * Cache of the framework's mini thumbnail files.
 */
public class MiniThumbFile {

    private MiniThumbFile() {
    }

    /**
     * Drops the cached thumbnail files so that the next use reopens them.
     */
    public static synchronized void reset() {
    }
}
