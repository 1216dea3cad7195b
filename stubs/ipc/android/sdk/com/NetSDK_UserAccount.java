// Stand-in for part of the TOPSEE IPC SDK (a native device client that can't be had here).
package ipc.android.sdk.com;

public class NetSDK_UserAccount {
    private String userName;
    private String password;

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }
}
