// Plain stand-in for the host mod nx.pingwheel.common.network.PingLocationS2CPacket: only what this project calls.
package nx.pingwheel.common.network;

public class PingLocationS2CPacket {
}
