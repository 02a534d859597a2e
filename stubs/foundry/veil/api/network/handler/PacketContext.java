// Plain stand-in for the host mod foundry.veil.api.network.handler.PacketContext: only what this project calls.
package foundry.veil.api.network.handler;

public class PacketContext {
}
