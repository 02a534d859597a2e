// Plain stand-in for the host mod qouteall.imm_ptl.core.network.ImmPtlNetworking: only what this project calls.
package qouteall.imm_ptl.core.network;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;

public final class ImmPtlNetworking {
    private ImmPtlNetworking() {}

    /** What a client is sent of a portal it starts tracking: its ids, type, dimension, position and saved data. */
    public record PortalSyncPacket(int id, UUID uuid, EntityType<?> type, int dimensionId, double x, double y, double z, CompoundTag data) {}
}
