/*
 * Defines a tether rope whose start stays on a rope holder block while its free end is driven from
 * outside through follow and reel. The endpoint is stored as a point plus an optional sub-level,
 * and is turned into world coordinates whenever it is used. onAddition must run first: it records
 * the level, marks the rope active and installs a LivingRopeHandle. Before that, updateLivingShape
 * does nothing. Each physics tick re-places the END attachment at the current endpoint, and follow
 * also reshapes the living rope at once.
 */
package com.obrolio.stellarascent.world.oxygen;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.physics.object.rope.RopeHandle;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;
import dev.simulated_team.simulated.content.blocks.rope.RopeStrandHolderBehavior;
import dev.simulated_team.simulated.content.blocks.rope.strand.server.RopeAttachment;
import dev.simulated_team.simulated.content.blocks.rope.strand.server.RopeAttachmentPoint;
import dev.simulated_team.simulated.content.blocks.rope.strand.server.ServerRopeStrand;

import java.util.Collection;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/** Player tether whose free end follows the player's waist, optionally relative to a moving body. */
public final class PlayerRopeStrand extends ServerRopeStrand {
	/**
	 * When body is non-null, point is in that body's local coordinates. Otherwise it is a world
	 * position.
	 */
	private record Endpoint(Vec3 point, ServerSubLevel body) {}

	/**
	 * Always replaced as a whole record, and readers copy it into a local once. This way point and
	 * body are read as a matching pair.
	 */
	private volatile Endpoint endpoint;
	private ServerLevel ropeLevel;

    /**
     * The initial waist point is treated as a world position with no body.
     */
    public PlayerRopeStrand(UUID id, Collection<Vector3d> points, Vec3 waist) {
        super(id, points);
		endpoint = new Endpoint(waist, null);
    }

    public void follow(Vec3 point) {
		endpoint = new Endpoint(point, null);
		updateLivingShape();
    }

    public void follow(Vec3 point, ServerSubLevel body) {
		endpoint = new Endpoint(point, body);
		updateLivingShape();
    }

	/**
	 * Null when the free end follows a world position.
	 */
	public ServerSubLevel endpointBody() {
		return endpoint.body();
	}

    /**
     * Example: with 5 points and extension 0.3, the free length is 3.3. A delta of 0.8 is clamped
     * to 0.49, giving 3.79 and an extension of 0.79, so no point changes. With extension 0.9 and
     * delta 0.4, the extension becomes 1.3, so one point is added at `fixed` and 0.3 remains. If
     * the extension starts within 0..1, the ±0.49 clamp limits each call to one added or removed
     * point. The first loop stops at extension 1, and removal never goes below two points.
     */
    public void reel(double delta, Vec3 fixed, double maximumExtension) {
		// The free length excludes the two end points; whole units become added or removed points
		// and the remainder becomes the first segment's extension.
		var currentFreeLength = getExtension() + getPoints().size() - 2;
		double freeLength = Math.clamp(currentFreeLength + Math.clamp(delta, -.49, .49), 1, maximumExtension);
		double extension = freeLength - (getPoints().size() - 2);
		while (extension > 1) { addPoint(new Vector3d(fixed.x, fixed.y, fixed.z)); extension--; }
		while (extension < 0 && getPoints().size() > 2) { removeFirstPoint(); extension++; }
		updateFirstSegmentExtension(extension);
	}

    public void reattachConstraints(ServerLevel level) {
		// Existing constraints are dropped and not recreated.
		removeConstraints();
    }

	@Override
	public void setAttachment(RopeHandle.AttachmentPoint endpoint, Vector3dc point, ServerSubLevel body) {
		// A body-relative point is moved into world coordinates first, and the superclass always
		// receives a null body. Attachments therefore never follow a sub-level on their own.
		super.setAttachment(endpoint, body == null ? point : body.logicalPose().transformPosition(new Vector3d(point)), null);
	}

	/**
	 * Resolves each stored attachment again from its block's holder behaviour, mapping START to
	 * START and any other point to END. Attachments whose block is not a SmartBlockEntity, or has
	 * no holder, are left as they are.
	 */
	public void onAddition(SubLevelPhysicsSystem physicsSystem) {
		ropeLevel = physicsSystem.getLevel();
		active = true;
        RopeHandle ropeHandle = new LivingRopeHandle(this.getPoints());
		handle = ropeHandle;
		setFirstSegmentLength(getExtension());
		for (RopeAttachment ropeAttachment : this.getAttachments()) {
			if (ropeLevel.getBlockEntity(ropeAttachment.blockAttachment()) instanceof SmartBlockEntity blockEntity) {
				RopeStrandHolderBehavior holder = blockEntity.getBehaviour(RopeStrandHolderBehavior.TYPE);
				if (holder == null) continue;
				Vec3 point = holder.getAttachmentPoint();
				var sublevel = Sable.HELPER.getContaining(blockEntity);
				setAttachment(ropeAttachment.point() == RopeAttachmentPoint.START ? RopeHandle.AttachmentPoint.START : RopeHandle.AttachmentPoint.END, new Vector3d(point.x, point.y, point.z), (ServerSubLevel) sublevel);
			}
		}
    }

	private void updateLivingShape() {
		// Does nothing until onAddition has run, or when the handle is not a LivingRopeHandle.
		if (!active || ropeLevel == null || !(handle instanceof LivingRopeHandle rope)) return;
		var start = getAttachment(RopeAttachmentPoint.START);
		var container = SubLevelContainer.getContainer(ropeLevel);
		// The start attachment's sub-level, if any, is both the frame for the start point and the
		// support body passed to the rope tick.
		var support = start != null && start.subLevelID() != null ? container.getSubLevel(start.subLevelID()) : null;
		if (start != null && ropeLevel.getBlockEntity(start.blockAttachment()) instanceof SmartBlockEntity blockEntity) {
			RopeStrandHolderBehavior holder = blockEntity.getBehaviour(RopeStrandHolderBehavior.TYPE);
			if (holder != null) {
				Vec3 point = holder.getAttachmentPoint();
				setAttachment(RopeHandle.AttachmentPoint.START, new Vector3d(point.x, point.y, point.z),
					support instanceof ServerSubLevel body ? body : null);
			}
		}
		var free = endpoint;
		// The free end is turned into a world position before ticking, because rope.tick takes
		// world coordinates.
		Vec3 world = free.body() == null ? free.point()
			: free.body().logicalPose().transformPosition(free.point());
		rope.tick(ropeLevel, support instanceof ServerSubLevel body ? body : null, world);
	}

	@Override
	public void prePhysicsTick(SubLevelPhysicsSystem system, ServerLevel level, double timeStep) {
		super.prePhysicsTick(system, level, timeStep);
		var free = endpoint;
		// Builds a new vector from the stored point before transforming it.
		Vector3d point = new Vector3d(free.point().x, free.point().y, free.point().z);
		if (free.body() != null) free.body().logicalPose().transformPosition(point);
		setAttachment(RopeHandle.AttachmentPoint.END, point, null);
	}
}
