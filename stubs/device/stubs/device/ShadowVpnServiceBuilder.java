/*
 * Stand-in for the device TUN interface under Robolectric: a shadow of android.net.VpnService.Builder.
 * Robolectric's Builder cannot take String addresses (InetAddress.parseNumericAddress is missing) and
 * its establish() has no system VPN service to ask, so it returns null. This shadow records what the
 * service asks for and hands back a real ParcelFileDescriptor (a temp file) as the TUN descriptor.
 */
package stubs.device;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    /** What one establish() call was asked for. */
    public static final class Config {
        public final String session;
        public final int mtu;
        public final Boolean metered;
        public final List<String> addresses, routes, dnsServers, allowedApps, disallowedApps;

        Config(ShadowVpnServiceBuilder b) {
            session = b.session;
            mtu = b.mtu;
            metered = b.metered;
            addresses = Collections.unmodifiableList(new ArrayList<>(b.addresses));
            routes = Collections.unmodifiableList(new ArrayList<>(b.routes));
            dnsServers = Collections.unmodifiableList(new ArrayList<>(b.dnsServers));
            allowedApps = Collections.unmodifiableList(new ArrayList<>(b.allowedApps));
            disallowedApps = Collections.unmodifiableList(new ArrayList<>(b.disallowedApps));
        }
    }

    /** The configuration of the last successful establish(), or null. */
    public static volatile Config last;

    @RealObject private VpnService.Builder realBuilder;
    private String session;
    private int mtu;
    private Boolean metered;
    private final List<String> addresses = new ArrayList<>(), routes = new ArrayList<>(),
            dnsServers = new ArrayList<>(), allowedApps = new ArrayList<>(), disallowedApps = new ArrayList<>();

    @Implementation
    protected VpnService.Builder setSession(String session) {
        this.session = session;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        if (mtu <= 0) throw new IllegalArgumentException("Bad mtu");
        this.mtu = mtu;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setMetered(boolean metered) {
        this.metered = metered;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        InetAddress a = parse(address, prefixLength);
        if (a.isAnyLocalAddress()) throw new IllegalArgumentException("Bad address");
        addresses.add(a.getHostAddress() + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(parse(address, prefixLength).getHostAddress() + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        InetAddress a = parse(address, 0);
        if (a.isLoopbackAddress() || a.isAnyLocalAddress()) throw new IllegalArgumentException("Bad address");
        dnsServers.add(a.getHostAddress());
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        if (!disallowedApps.isEmpty()) throw new UnsupportedOperationException("addDisallowedApplication already called");
        installed(packageName);
        allowedApps.add(packageName);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        if (!allowedApps.isEmpty()) throw new UnsupportedOperationException("addAllowedApplication already called");
        installed(packageName);
        disallowedApps.add(packageName);
        return realBuilder;
    }

    /** A read/write descriptor on a temp file stands for the TUN device. */
    @Implementation
    protected ParcelFileDescriptor establish() {
        try {
            // A descriptor is returned whether or not VpnService.prepare was granted, unlike the
            // real establish, which returns null when the app is not prepared.
            File tun = File.createTempFile("tun", ".dev");
            tun.deleteOnExit();
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
            last = new Config(this);
            return pfd;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void installed(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
    }

    /** Numeric IPv4/IPv6 literals only, like InetAddress.parseNumericAddress; prefix within the family's width. */
    private static InetAddress parse(String address, int prefixLength) {
        try {
            if (address == null || !address.matches("[0-9.]+|[0-9a-fA-F.]*:[0-9a-fA-F:.]*")) throw new UnknownHostException(address);
            InetAddress a = InetAddress.getByName(address);
            if (prefixLength < 0 || prefixLength > a.getAddress().length * 8) throw new IllegalArgumentException("Bad prefix length " + prefixLength);
            return a;
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Not a numeric address: " + address, e);
        }
    }
}
