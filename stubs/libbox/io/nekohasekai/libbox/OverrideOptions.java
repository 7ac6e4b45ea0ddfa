// Stand-in for the native sing-box core binding io.nekohasekai.libbox (gomobile libbox.aar): per-start overrides passed to CommandServer.startOrReloadService.
package io.nekohasekai.libbox;

public class OverrideOptions {
    private boolean autoRedirect;
    private StringIterator includePackage, excludePackage;

    public boolean getAutoRedirect() { return autoRedirect; }
    public void setAutoRedirect(boolean autoRedirect) { this.autoRedirect = autoRedirect; }
    public StringIterator getIncludePackage() { return includePackage; }
    public void setIncludePackage(StringIterator includePackage) { this.includePackage = includePackage; }
    public StringIterator getExcludePackage() { return excludePackage; }
    public void setExcludePackage(StringIterator excludePackage) { this.excludePackage = excludePackage; }
}
