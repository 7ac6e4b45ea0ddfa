// Stand-in for the native sing-box core binding io.nekohasekai.libbox (gomobile libbox.aar): owner of a connection, filled by the platform.
package io.nekohasekai.libbox;

public class ConnectionOwner {
    private int userId;
    private String userName;
    private StringIterator androidPackageNames;

    public void setUserId(int userId) { this.userId = userId; }
    public void setUserName(String userName) { this.userName = userName; }
    public void setAndroidPackageNames(StringIterator names) { this.androidPackageNames = names; }
}
