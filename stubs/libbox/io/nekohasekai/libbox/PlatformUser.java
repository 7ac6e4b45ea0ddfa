// Stand-in for the native sing-box core binding io.nekohasekai.libbox (gomobile libbox.aar): a platform user record, filled by the platform.
package io.nekohasekai.libbox;

public class PlatformUser {
    private String username, homeDir, shell;
    private int uid, gid;
    private Int32Iterator groups;

    public void setUsername(String username) { this.username = username; }
    public void setUid(int uid) { this.uid = uid; }
    public void setGid(int gid) { this.gid = gid; }
    public void setHomeDir(String homeDir) { this.homeDir = homeDir; }
    public void setShell(String shell) { this.shell = shell; }
    public void setGroups(Int32Iterator groups) { this.groups = groups; }
}
