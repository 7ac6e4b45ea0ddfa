/*
 * Installs the device stand-ins (Android Keystore provider, fresh TUN record) before each Application
 * that Robolectric creates; listed in META-INF/services/org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin.
 */
package stubs.device;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

public final class DeviceStandInsPlugin implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        AndroidKeyStoreProvider.install();
        ShadowVpnServiceBuilder.last = null;
    }
}
