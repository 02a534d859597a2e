// Plain stand-in for the host mod dev.ryanhcode.sable.network.packets.tcp.ServerboundPunchSubLevelPacket: only what this project calls.
package dev.ryanhcode.sable.network.packets.tcp;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import foundry.veil.api.network.handler.PacketContext;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import org.joml.Vector3d;

/** A player punched a sub-level block: a world-space impulse at a plot point. */
public record ServerboundPunchSubLevelPacket(BlockPos pos, Vector3d point, Vector3d impulse) implements CustomPacketPayload {
    public static final Type<ServerboundPunchSubLevelPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("sable", "punch_sub_level"));

    @Override public Type<ServerboundPunchSubLevelPacket> type() { return TYPE; }

    public void handle(PacketContext context) {
        if (Sable.HELPER.getContaining(context.player().level(), pos) instanceof ServerSubLevel ship)
            RigidBodyHandle.of(ship).applyImpulseAtPoint(point, ship.logicalPose().transformNormalInverse(new Vector3d(impulse)));
    }
}
