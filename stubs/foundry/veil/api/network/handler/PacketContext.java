// Plain stand-in for the host mod foundry.veil.api.network.handler.PacketContext: only what this project calls.
package foundry.veil.api.network.handler;

import net.minecraft.world.entity.player.Player;

/** Where a packet is handled: the player it came from or goes to. */
public interface PacketContext {
    Player player();
}
