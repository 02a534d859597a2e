/*
 * Lets the client set the player's own velocity while both the seam gravity at the player's height
 * and the gravity-changer strength are below 0.25. active works out the player's height from the
 * habitat frame's body surface. handle accepts a motion only when active holds, the frame UUID
 * matches the player's current frame and the motion's size passes a speed check.
 */
package com.obrolio.stellarascent.network;

import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.huge.InteriorLayers;

import gravitychanger.api.GravityChangerAPI;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.joml.Vector3d;

/** Client-authoritative motion while seam gravity is weak. */
public record SeamMotionPacket(UUID frame, Vec3 motion) implements CustomPacketPayload {
    public static final Type<SeamMotionPacket> TYPE = new Type<>(
            ResourceLocation.parse("stellarascent:seam_motion"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SeamMotionPacket> STREAM_CODEC = StreamCodec.ofMember(
            (value, buffer) -> value.write(buffer),
            SeamMotionPacket::read);

    private void write(RegistryFriendlyByteBuf b) {
        b.writeUUID(frame);
        b.writeVec3(motion);
    }

    private static SeamMotionPacket read(RegistryFriendlyByteBuf b) {
        return new SeamMotionPacket(b.readUUID(), b.readVec3());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static boolean active(ServerPlayer p) {
        var habitat = HugeWorldRuntime.habitat(p);
        if (habitat == null || p.isPassenger()) return false;
        var patch = habitat.frame().patch();
        double height = patch.surface().fromBody(
                habitat.frame().sceneToBody(new Vector3d(p.getX(), p.getY(), p.getZ()))).height();
        return InteriorLayers.seamGravity(height) < 0.25
                && GravityChangerAPI.getGravityStrength(p) < 0.25;
    }

    public static void handle(SeamMotionPacket m, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer p) || !active(p)
                    || !(m.frame.equals(HugeWorldRuntime.frameId(p)))) return;
            // A NaN or infinite component makes the squared length non-finite, so such motion is
            // rejected. The speed cap is the larger of 0.3 and the current speed plus 0.12: at
            // speed 0.5 up to 0.62 is allowed, while at speed 0.1 the floor of 0.3 applies.
            double length = m.motion.lengthSqr();
            if (!Double.isFinite(length)
                    || m.motion.length() > Math.max(0.3, p.getDeltaMovement().length() + 0.12)) return;
            p.setDeltaMovement(m.motion);
            // Clearing the fall distance keeps the client-driven motion from building up fall
            // damage.
            p.fallDistance = 0;
        });
    }
}
