// Stand-in for part of the TOPSEE IPC SDK (a native device client that can't be had here).
package ipc.android.sdk.com;

/**
 * No field of this stub is ever set, so the serial, addresses and port stay null or 0, and the
 * single account is empty.
 */
public class NetSDK_IPC_ENTRY {
    private String ipcSn;
    private final LanConfig lanCfg = new LanConfig();
    private final StreamConfig streamCfg = new StreamConfig();
    private final UserConfig userCfg = new UserConfig();

    public static class LanConfig {
        private String ipAddress;
        private String macAddress;

        public String getIPAddress() {
            return ipAddress;
        }

        public String getMACAddress() {
            return macAddress;
        }
    }

    public static class StreamConfig {
        private int ptzPort;

        public int getPtzPort() {
            return ptzPort;
        }
    }

    public static class UserConfig {
        private NetSDK_UserAccount[] accounts = {new NetSDK_UserAccount()};

        public NetSDK_UserAccount[] getAccounts() {
            return accounts;
        }
    }

    public String getIpc_sn() {
        return ipcSn;
    }

    public LanConfig getLanCfg() {
        return lanCfg;
    }

    public StreamConfig getStreamCfg() {
        return streamCfg;
    }

    public UserConfig getUserCfg() {
        return userCfg;
    }
}
