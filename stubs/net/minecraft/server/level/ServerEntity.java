// Plain stand-in for Minecraft's net.minecraft.server.level.ServerEntity: only what this project calls.
package net.minecraft.server.level;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.world.entity.Entity;

/** Which players are sent an entity; the stand-in keeps the pairings and sends nothing. */
public class ServerEntity {
    private final Entity entity;
    private final Set<ServerPlayer> paired = new HashSet<>();

    public ServerEntity(Entity entity) { this.entity = entity; }

    /**
     * This sends no spawn packets, unlike Minecraft's.
     */
    public void addPairing(ServerPlayer player) { paired.add(player); }
    public void removePairing(ServerPlayer player) { paired.remove(player); }
}
