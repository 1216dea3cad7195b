// Stand-in for part of the TOPSEE IPC SDK (a native device client that can't be had here).
package ipc.android.sdk.com;

public class FRAME_EXTDATA {
}
