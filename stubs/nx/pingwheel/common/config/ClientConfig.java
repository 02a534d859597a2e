// Plain stand-in for the host mod nx.pingwheel.common.config.ClientConfig: only what this project calls.
package nx.pingwheel.common.config;

/** Ping Wheel's client settings, at their defaults. */
public class ClientConfig {
    private int pingDistance = 2048, raycastDistance = 1024;
    private String channel = "";

    public int getPingDistance() { return pingDistance; }
    public int getRaycastDistance() { return raycastDistance; }
    public String getChannel() { return channel; }
}
