// Plain stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket: only what this project calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** An entity's new position, sent to clients. */
public class ClientboundTeleportEntityPacket implements Packet<Object> {
    private final int id;
    private final Vec3 position;

    public ClientboundTeleportEntityPacket(Entity entity) { this.id = entity.getId(); this.position = entity.position(); }

    public int getId() { return id; }
    public Vec3 getPosition() { return position; }
}
