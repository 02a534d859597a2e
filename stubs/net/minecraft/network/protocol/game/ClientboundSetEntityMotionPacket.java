// Plain stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket: only what this project calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** An entity's velocity, sent to clients. */
public class ClientboundSetEntityMotionPacket implements Packet<Object> {
    private final int id;
    private final Vec3 motion;

    public ClientboundSetEntityMotionPacket(Entity entity) { this.id = entity.getId(); this.motion = entity.getDeltaMovement(); }

    public int getId() { return id; }
    public Vec3 getMotion() { return motion; }
}
