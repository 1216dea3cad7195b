/*
 * Holds fixed false flags and the mutable LOG switch, which LatencyControl checks before writing
 * its speed-change messages.
 */
package veg.mediaplayer.sdk;

public class DebugGuard {
	protected static final boolean EXTERNAL_LOAD_LIBRARY = false;
	protected static final boolean SHARED_FFMPEG         = false;
	protected final static boolean ONLY_ARMEABI          = false;
	protected final static boolean X64_LOAD_LIBRARY      = false;

	public static boolean LOG = false;
}
