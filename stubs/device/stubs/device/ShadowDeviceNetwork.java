/*
 * Stand-in for the device's network stack under Robolectric: Robolectric's android.net.Network has no
 * per-network DNS or connections (Network.getAllByName needs a hidden InetAddress method the JVM lacks).
 * Here a network resolves names and opens connections through the JVM's own network.
 */
package stubs.device;

import android.net.Network;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

@Implements(Network.class)
public class ShadowDeviceNetwork extends ShadowNetwork {
    @Implementation
    protected InetAddress[] getAllByName(String host) throws UnknownHostException {
        return InetAddress.getAllByName(host);
    }

    @Implementation
    protected URLConnection openConnection(URL url) throws IOException {
        return url.openConnection();
    }
}
