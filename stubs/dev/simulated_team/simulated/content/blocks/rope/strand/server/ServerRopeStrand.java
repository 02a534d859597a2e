// Plain stand-in for the host mod dev.simulated_team.simulated.content.blocks.rope.strand.server.ServerRopeStrand: only what this project calls.
package dev.simulated_team.simulated.content.blocks.rope.strand.server;

import dev.ryanhcode.sable.api.physics.object.rope.RopeHandle;
import dev.ryanhcode.sable.api.physics.object.rope.RopePhysicsObject;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3d;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** A rope between holder blocks; it is active once the physics system has it. */
public class ServerRopeStrand extends RopePhysicsObject {
    private final Map<RopeAttachmentPoint, RopeAttachment> attachments = new EnumMap<>(RopeAttachmentPoint.class);
    protected boolean active;
    private ServerLevel level;

    public ServerRopeStrand(UUID id, Collection<Vector3d> points) { super(id, points); }

    public UUID getUUID() { return getId(); }
    public boolean isActive() { return active; }
    public Collection<RopeAttachment> getAttachments() { return attachments.values(); }
    public RopeAttachment getAttachment(RopeAttachmentPoint point) { return attachments.get(point); }

    public void addAttachment(ServerLevel level, RopeAttachmentPoint point, RopeAttachment attachment) {
        attachments.put(point, attachment);
        this.level = level;
        applyAttachment(attachment, level);
    }
    /** Fixes the rope end at the holder block's centre, body-local when the holder is on a sub-level. */
    protected void applyAttachment(RopeAttachment attachment, ServerLevel level) {
        SubLevel body = attachment.subLevelID() == null ? null : SubLevelContainer.getContainer(level).getSubLevel(attachment.subLevelID());
        Vec3 c = Vec3.atCenterOf(attachment.blockAttachment());
        setAttachment(attachment.point() == RopeAttachmentPoint.START ? RopeHandle.AttachmentPoint.START : RopeHandle.AttachmentPoint.END,
                new Vector3d(c.x, c.y, c.z), body instanceof ServerSubLevel server ? server : null);
    }
    public void reattachConstraints(ServerLevel level) { for (RopeAttachment a : attachments.values()) applyAttachment(a, level); }

    /** Whether the start holder's block entity is loaded. */
    public boolean isOwnerLoaded(ServerLevel level) {
        RopeAttachment start = attachments.get(RopeAttachmentPoint.START);
        return start != null && level.getBlockEntity(start.blockAttachment()) != null;
    }
    public boolean areAttachmentsLoaded(ServerLevel level) {
        for (RopeAttachment a : attachments.values()) if (level.getBlockEntity(a.blockAttachment()) == null) return false;
        return true;
    }
    /** Players within 128 blocks of the rope's first point. */
    public List<ServerPlayer> getTrackingPlayers() {
        List<ServerPlayer> out = new ArrayList<>();
        if (points.isEmpty() || level == null) return out;
        Vector3d p = points.get(0);
        for (ServerPlayer player : level.players()) if (player.distanceToSqr(p.x, p.y, p.z) < 128 * 128) out.add(player);
        return out;
    }
    /** Reads the points back from the physics handle. */
    public void updatePose() { if (handle != null) handle.readPose(points); }

    @Override public void onAddition(SubLevelPhysicsSystem system) { active = true; level = system.getLevel(); }
    /** Before each physics step: the rope's level is the one stepping; the points are read back. */
    @Override public void prePhysicsTick(SubLevelPhysicsSystem system, ServerLevel level, double substep) { this.level = level; super.prePhysicsTick(system, level, substep); }
}
