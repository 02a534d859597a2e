// Plain stand-in for the host mod nx.pingwheel.common.platform.IPlatformNetworkService: only what this project calls.
package nx.pingwheel.common.platform;

public class IPlatformNetworkService {
}
