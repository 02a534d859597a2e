// Plain stand-in for the host mod dev.simulated_team.simulated.content.blocks.rope.RopeStrandHolderBehavior: only what this project calls.
package dev.simulated_team.simulated.content.blocks.rope;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;
import dev.simulated_team.simulated.content.blocks.rope.strand.client.ClientRopeStrand;
import dev.simulated_team.simulated.content.blocks.rope.strand.server.RopeAttachment;
import dev.simulated_team.simulated.content.blocks.rope.strand.server.RopeAttachmentPoint;
import dev.simulated_team.simulated.content.blocks.rope.strand.server.ServerLevelRopeManager;
import dev.simulated_team.simulated.content.blocks.rope.strand.server.ServerRopeStrand;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3d;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A block's rope end. The owner end keeps the server strand; both ends keep the strand's id.
 */
public class RopeStrandHolderBehavior extends BlockEntityBehaviour {
    public static final BehaviourType<RopeStrandHolderBehavior> TYPE = new BehaviourType<>("rope_strand_holder");

    /** The state of a holder sent to clients. */
    public record UpdatePacket(net.minecraft.core.BlockPos pos, UUID ropeId, boolean owner) implements CustomPacketPayload {
        public static final Type<UpdatePacket> PACKET_TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("simulated", "rope_holder_update"));
        @Override public Type<UpdatePacket> type() { return PACKET_TYPE; }
    }

    private boolean strandOwner;
    private UUID attachedRopeID;
    private ServerRopeStrand ownedServerStrand;
    private ClientRopeStrand clientStrand;

    public RopeStrandHolderBehavior(SmartBlockEntity be) { super(be); }

    @Override public BehaviourType<?> getType() { return TYPE; }

    public boolean isAttached() { return attachedRopeID != null; }
    public boolean ownsRope() { return strandOwner; }
    public ServerRopeStrand getOwnedStrand() { return strandOwner ? ownedServerStrand : null; }
    public ClientRopeStrand getClientStrand() { return clientStrand; }
    /** The strand this end belongs to, owned here or by the other end. */
    public ServerRopeStrand getAttachedStrand() {
        if (ownedServerStrand != null) return ownedServerStrand;
        return attachedRopeID != null && getWorld() instanceof ServerLevel level ? ServerLevelRopeManager.getOrCreate(level).getStrand(attachedRopeID) : null;
    }
    /** The rope end: the holder block's own attachment point, or the block centre. */
    public Vec3 getAttachmentPoint() {
        return blockEntity instanceof RopeStrandHolderBlockEntity holder ? holder.getAttachmentPoint(getPos(), blockEntity.getBlockState()) : Vec3.atCenterOf(getPos());
    }
    public SubLevelPhysicsSystem getPhysicsSystem() { return SubLevelPhysicsSystem.require((ServerLevel) getWorld()); }

    protected void addServerStrand(ServerRopeStrand strand) {
        ownedServerStrand = strand;
        if (getWorld() instanceof ServerLevel level) ServerLevelRopeManager.getOrCreate(level).addStrand(strand);
    }
    protected void removeServerStrand(Level level) {
        if (ownedServerStrand != null && level instanceof ServerLevel server) ServerLevelRopeManager.getOrCreate(server).removeStrand(ownedServerStrand);
        ownedServerStrand = null;
    }

    /** Ties a rope from this end to another holder; false when either end already has one. */
    public boolean createRope(RopeStrandHolderBehavior other, boolean consumeItem) {
        if (isAttached() || other.isAttached() || !(getWorld() instanceof ServerLevel level)) return false;
        Vec3 a = world(getAttachmentPoint()), b = other.world(other.getAttachmentPoint());
        int segments = Math.max(1, (int) Math.ceil(a.distanceTo(b)));
        List<Vector3d> points = new ArrayList<>();
        for (int i = 0; i <= segments; i++) { Vec3 p = a.lerp(b, i / (double) segments); points.add(new Vector3d(p.x, p.y, p.z)); }
        ServerRopeStrand strand = new ServerRopeStrand(UUID.randomUUID(), points);
        strand.addAttachment(level, RopeAttachmentPoint.START, new RopeAttachment(RopeAttachmentPoint.START, id(this), getPos()));
        strand.addAttachment(level, RopeAttachmentPoint.END, new RopeAttachment(RopeAttachmentPoint.END, id(other), other.getPos()));
        strandOwner = true; attachedRopeID = strand.getUUID(); other.attachedRopeID = strand.getUUID();
        addServerStrand(strand);
        blockEntity.notifyUpdate(); other.blockEntity.notifyUpdate();
        return true;
    }
    /** Cuts the rope where the cut was made; with drop, the rope item goes to the player. */
    public void destroyRope(ServerPlayer player, Vec3 cutAt, boolean drop) {
        removeServerStrand(getWorld());
        strandOwner = false; attachedRopeID = null;
        blockEntity.notifyUpdate();
    }
    protected void destroyRopeIfAttachmentBroken() {}

    /** Players near the rope, who are sent its state. */
    public List<ServerPlayer> getStrandTrackingPlayers() {
        ServerRopeStrand strand = getAttachedStrand();
        return strand == null || !(getWorld() instanceof ServerLevel level) ? List.of() : strand.getTrackingPlayers();
    }
    public CustomPacketPayload makeUpdatePacket() { return new UpdatePacket(getPos(), attachedRopeID, strandOwner); }

    private Vec3 world(Vec3 plotPoint) {
        SubLevel body = Sable.HELPER.getContaining(blockEntity);
        return body == null ? plotPoint : body.logicalPose().transformPosition(plotPoint);
    }
    private static UUID id(RopeStrandHolderBehavior holder) {
        SubLevel body = Sable.HELPER.getContaining(holder.blockEntity);
        return body == null ? null : body.getUniqueId();
    }

    @Override public void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        tag.putBoolean("OwnStrand", strandOwner);
        tag.putBoolean("HasRopeAttached", attachedRopeID != null);
        if (attachedRopeID != null) tag.putUUID("Strand", attachedRopeID);
    }
    @Override public void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        strandOwner = tag.getBoolean("OwnStrand");
        attachedRopeID = tag.hasUUID("Strand") ? tag.getUUID("Strand") : null;
    }
    @Override public void tick() { super.tick(); }
}
