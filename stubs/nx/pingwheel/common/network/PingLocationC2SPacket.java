// Plain stand-in for the host mod nx.pingwheel.common.network.PingLocationC2SPacket: only what this project calls.
package nx.pingwheel.common.network;

public class PingLocationC2SPacket {
}
