// Stand-in for the native sing-box core binding io.nekohasekai.libbox (gomobile libbox.aar): global options for Libbox.setup (logMaxLines bounds the log backlog sent to new clients).
package io.nekohasekai.libbox;

/**
 * Holds setup values as plain Java fields with no checks, whereas gomobile-generated classes
 * forward each getter and setter to the underlying Go struct.
 */
public class SetupOptions {
    private String basePath, workingPath, tempPath, appVersion, crashReportSource;
    private boolean fixAndroidStack, debug, oomKillerEnabled, powerReportEnabled;
    private long logMaxLines;

    public String getBasePath() { return basePath; }
    public void setBasePath(String v) { basePath = v; }
    public String getWorkingPath() { return workingPath; }
    public void setWorkingPath(String v) { workingPath = v; }
    public String getTempPath() { return tempPath; }
    public void setTempPath(String v) { tempPath = v; }
    public boolean getFixAndroidStack() { return fixAndroidStack; }
    public void setFixAndroidStack(boolean v) { fixAndroidStack = v; }
    public boolean getDebug() { return debug; }
    public void setDebug(boolean v) { debug = v; }
    public long getLogMaxLines() { return logMaxLines; }
    public void setLogMaxLines(long v) { logMaxLines = v; }
    public String getAppVersion() { return appVersion; }
    public void setAppVersion(String v) { appVersion = v; }
    public String getCrashReportSource() { return crashReportSource; }
    public void setCrashReportSource(String v) { crashReportSource = v; }
    public boolean getOomKillerEnabled() { return oomKillerEnabled; }
    public void setOomKillerEnabled(boolean v) { oomKillerEnabled = v; }
    public boolean getPowerReportEnabled() { return powerReportEnabled; }
    public void setPowerReportEnabled(boolean v) { powerReportEnabled = v; }
}
