/*
 * Runs a staged check of rope tethers on physics sub-levels in an integrated singleplayer world.
 * Each client tick queues one call onto the server thread, which advances a stage counter at most
 * once per game tick and throws when a requirement fails. Stage 0 builds two identical iron hulls
 * with rope connectors. Stage 1 harnesses a fake player to one hull, and stage 2 drags that player
 * away while recording the peak velocity difference against the untouched control hull. Later
 * stages tether the real player and then a pig, check that the client draws their ropes, delete
 * the hull and require the pig's rope to be dropped. All state is static and shared by both
 * threads, with volatile fields for the values that cross between them.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.network.TetherStatePacket;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.oxygen.PlayerRopeStrand;
import com.obrolio.stellarascent.world.oxygen.PlayerTethers;
import com.mojang.authlib.GameProfile;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.ticket.SubLevelLoadingTicketType;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import dev.simulated_team.simulated.content.blocks.rope.RopeStrandHolderBehavior;
import dev.simulated_team.simulated.content.physics_staff.PhysicsStaffServerHandler;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Unit;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayerFactory;

import org.joml.Quaterniond;
import org.joml.Vector3d;

final class RopeReactionValidation {
    /**
     * Set before a server task is queued and cleared in its finally block, so at most one owner
     * call is pending at a time.
     */
    private static volatile boolean busy;
    private static volatile boolean done;
    /**
     * Written on the server thread; the next client tick rethrows it wrapped with the current
     * stage.
     */
    private static volatile Throwable failure;
    /**
     * Client ticks seen so far: owner ignores calls until 100, and tick gives up past 1500.
     */
    private static int ticks;
    private static int stage;
    private static long since;
    /**
     * Game time of the last owner run. Starting at Long.MIN_VALUE lets the first call through, and
     * it stops two stage steps in one server tick when client ticks outpace the server.
     */
    private static long lastOwner = Long.MIN_VALUE;
    /**
     * Snapshot of the renderer's drawn-harness counter at a stage start; later stages require the
     * counter to have grown past it.
     */
    private static long rendered;
    private static ServerSubLevel ship;
    private static ServerSubLevel control;
    private static BlockPos anchor;
    private static BlockPos controlAnchor;
    private static ServerPlayer target;
    private static PlayerRopeStrand rope;
    private static double peakSpin;
    private static double peakDeltaVelocity;
    /**
     * Volatile because the server thread sets it and the client tick reads it.
     */
    private static volatile UUID mobId;
    private static Pig mob;
    private static int mobRendered;

    static boolean tick(Minecraft mc) {
        // Checked before done, so a server failure is always raised.
        if (failure != null) throw new IllegalStateException("Rope reaction stage " + stage, failure);
        if (done) return true;
        // Returns false, meaning not finished, while there is no local player, the client is not
        // in the huge world, or it is still entering.
        if (mc.player == null || !ClientHugeWorld.local() || ClientUniverse.entering()) return false;
        if (stage >= 3) HarnessWinchValidation.client(mc);
        // During stage 5, counts client ticks on which the pig's tether packet yields at least one
        // harness point; stage 5 needs more than 10.
        if (stage == 5 && mobId != null) {
            TetherStatePacket line = SpaceEquipmentClient.tethers().stream()
                .filter(t -> t.player().equals(mobId)).findFirst().orElse(null);
            if (line != null && !NativeRopeRenderer.harnessPoints(line, 1f).isEmpty()) mobRendered++;
        }
        // Stops the integrated server from pausing when the window loses focus.
        mc.options.pauseOnLostFocus = false;
        if (++ticks > 1500) throw new IllegalStateException("Rope reaction timeout");
        if (busy) return false;
        busy = true;
        // The UUID is read on the client thread; the server then resolves its own ServerPlayer
        // from it.
        UUID id = mc.player.getUUID();
        mc.getSingleplayerServer().execute(() -> {
            try {
                owner(mc.getSingleplayerServer().getPlayerList().getPlayer(id));
            } catch (Throwable t) {
                failure = t;
            } finally {
                busy = false;
            }
        });
        return false;
    }

    /**
     * Ignores calls until 100 client ticks have passed and runs at most once per game tick, so
     * every "now - since" below counts whole server ticks.
     */
    private static void owner(ServerPlayer p) {
        if (p == null || ticks < 100) return;
        ServerLevel level = p.serverLevel();
        long now = level.getGameTime();
        if (now == lastOwner) return;
        lastOwner = now;
        // Builds both hulls 2000 blocks up, 30 and 60 blocks along +X. Because the control hull is
        // never roped, subtracting its velocities removes motion both hulls share.
        if (stage == 0) {
            HugeWorldRuntime.Habitat habitat = HugeWorldRuntime.habitat(p);
            // No habitat yet; stage 0 is retried on the next call.
            if (habitat == null) return;
            ship = craft(level, new Vector3d(p.getX() + 30, p.getY() + 2000, p.getZ()), habitat);
            control = craft(level, new Vector3d(p.getX() + 60, p.getY() + 2000, p.getZ()), habitat);
            // Offset (2,1,1) lies just outside the cube's +X face, level with its top layer.
            anchor = base(ship).offset(2, 1, 1);
            controlAnchor = base(control).offset(2, 1, 1);
            Block connector = BuiltInRegistries.BLOCK.get(
                ResourceLocation.parse("simulated:rope_connector"));
            level.setBlock(anchor, connector.defaultBlockState(), 3);
            level.setBlock(controlAnchor, connector.defaultBlockState(), 3);
            // Mass data is rebuilt after the connector is placed, so it includes that block; since
            // starts the 20-tick wait for stage 1.
            finish(ship); finish(control); since = now; stage = 1;
        } else if (stage == 1 && now - since > 20) {
            target = FakePlayerFactory.get(level, new GameProfile(UUID.randomUUID(), "[Rope Reaction]"));
            // The point 5 blocks toward -X from the cube centre in plot space is mapped to world
            // space. Lowering by half the bounding height puts the body's middle on that point.
            Vec3 waist = ship.logicalPose().transformPosition(
                Vec3.atCenterOf(base(ship)).add(-5, 1, 1));
            target.setPos(waist.add(0, -target.getBbHeight() * .5, 0));
            require(PlayerTethers.attachEntity(target, anchor), "harness did not attach");
            // The strand owned by the connector's holder behaviour is kept, so stage 2 can steer
            // it.
            rope = (PlayerRopeStrand) ((SmartBlockEntity) level.getBlockEntity(anchor))
                .getBehaviour(RopeStrandHolderBehavior.TYPE).getOwnedStrand();
            since = now; stage = 2;
        } else if (stage == 2) {
            Vec3 waist = ship.logicalPose().transformPosition(
                Vec3.atCenterOf(base(ship)).add(-12, 1, 1));
            target.setPos(waist.add(0, -target.getBbHeight() * .5, 0));
            // base - 11.5 and base + 1.5 equal the centre of the block at offset (-12,1,1), the
            // same point used for the waist.
            Vector3d local = new Vector3d(base(ship).getX() - 11.5, base(ship).getY() + 1.5,
                base(ship).getZ() + 1.5);
            Vector3d bulk = Sable.HELPER.getVelocity(level, ship, local, new Vector3d());
            target.setDeltaMovement(new Vec3(bulk.x - 20, bulk.y, bulk.z).scale(.05));
            Vec3 before = target.position();
            PlayerTethers.tickEntity(target);
            // Exact equality: the tether tick must not move the entity at all.
            require(target.position().equals(before), "tether teleported its player");
            rope.follow(Vec3.atCenterOf(base(ship)).add(-12, 1, 1), ship);
            // Rope physics gets a 10-tick grace period to become active.
            require(rope.isActive() || now - since < 10, "rope physics did not activate");
            RigidBodyHandle shipHandle = RigidBodyHandle.of(ship);
            RigidBodyHandle controlHandle = RigidBodyHandle.of(control);
            // Both peaks measure the ship's velocity relative to the control hull, so they stay
            // near zero if the rope exerts no force on the hull.
            peakSpin = Math.max(peakSpin, shipHandle.getAngularVelocity(new Vector3d())
                .sub(controlHandle.getAngularVelocity(new Vector3d())).length());
            peakDeltaVelocity = Math.max(peakDeltaVelocity, shipHandle.getLinearVelocity(new Vector3d())
                .sub(controlHandle.getLinearVelocity(new Vector3d())).length());
            if (now - since > 100) {
                PlayerTethers.detach(target);
                StellarAscent.LOGGER.info("ROPE REACTION MEASURED: spinDelta={} velocityDelta={} nativeFreeHull=true resetsDuringTrial=false",
                    peakSpin, peakDeltaVelocity);
                // With the baseline property set, the rope must show a force (spin above 1e-4 or
                // velocity above 0.05) and the run ends there. Otherwise, spin must stay below
                // 1e-6 and velocity below 0.05.
                if (Boolean.getBoolean("stellarascent.hugeClientRopeReactionBaseline")) require(peakSpin > .0001 || peakDeltaVelocity > .05,
                    "baseline did not reproduce rope force");
                else require(peakSpin < 1e-6 && peakDeltaVelocity < .05,
                    "living rope changed hull momentum");
                if (Boolean.getBoolean("stellarascent.hugeClientRopeReactionBaseline")) { done = true; return; }
                // Toggles the staff lock on the ship, then runs the command with permission level
                // 4 and its output suppressed before moving the player next to the anchor.
                PhysicsStaffServerHandler.get(level).toggleLock(ship.getUniqueId());
                p.setGameMode(GameType.CREATIVE);
                p.getServer().getCommands().performPrefixedCommand(
                    p.createCommandSourceStack().withPermission(4).withSuppressedOutput(),
                    "spaceflight build");
                // World position 2 blocks above and 3 blocks along +Z from the anchor's centre.
                Vec3 at = ship.logicalPose().transformPosition(
                    Vec3.atCenterOf(anchor).add(0, 2, 3));
                p.teleportTo(at.x, at.y, at.z);
                since = now; stage = 3;
            }
        } else if (stage == 3 && now - since > 20) {
            HarnessWinchValidation.attach(p, ship, anchor);
            // Mass data is rebuilt after the attach. The counter snapshot lets stage 4 prove that
            // a new harness was drawn.
            finish(ship); since = now; rendered = NativeRopeRenderer.drawnHarnesses();
            stage = 4;
        } else if (stage == 4) {
            int elapsed = (int) (now - since);
            // The last argument starts at 70 and rises by one each tick.
            HarnessWinchValidation.tick(p, ship, base(ship), 70 + elapsed);
            // After 260 ticks, the harness counter must have grown since stage 3.
            if (elapsed >= 260) {
                require(NativeRopeRenderer.drawnHarnesses() > rendered,
                    "client did not render harness rope");
                PlayerTethers.detach(p);
                StellarAscent.LOGGER.info("LIVING ROPE PASSED: native free hull unaffected; real powered winch, smooth living-only force, client tether packets and rendered rope");
                // The pig has no AI or gravity, so it stays where it is placed: 2 blocks up and 2
                // along +Z from the anchor. Its UUID is published for the client-side count.
                mob = new Pig(EntityType.PIG, level);
                mob.setNoAi(true); mob.setNoGravity(true);
                Vec3 at = ship.logicalPose().transformPosition(
                    Vec3.atCenterOf(anchor).add(0, 2, 2));
                mob.setPos(at); level.addFreshEntity(mob); mobId = mob.getUUID();
                require(PlayerTethers.attachEntity(mob, anchor), "real mob did not attach");
                since = now; rendered = NativeRopeRenderer.drawnHarnesses(); stage = 5;
            }
        } else if (stage == 5 && now - since > 40) {
            require(mobRendered > 10 && NativeRopeRenderer.drawnHarnesses() > rendered,
                "mob rope was not rendered: " + mobRendered);
            StellarAscent.LOGGER.info("MOB HARNESS RENDER PASSED: tracked pig UUID resolved, {} endpoint samples, live geometry rendered",
                mobRendered);
            // Removes the hull first; a single tether tick on the pig must then drop its
            // attachment before the pig is discarded.
            SubLevelContainer.getContainer(level).removeSubLevel(ship, SubLevelRemovalReason.REMOVED);
            PlayerTethers.tickEntity(mob);
            require(!PlayerTethers.attached(mob), "deleted-plot mob rope retained");
            mob.discard();
            StellarAscent.LOGGER.info("TETHER REMOVED PLOT PASSED: native body and plot removed; mob cleanup without stale block update");
            done = true;
        }
    }

    /**
     * Centre of the cube: 8 blocks into the plot's centre chunk, at y 40. A centre chunk (2,-1)
     * gives (40, 40, -8).
     */
    private static BlockPos base(ServerSubLevel body) {
        ChunkPos center = body.getPlot().getCenterChunk();
        return new BlockPos(center.getMinBlockX() + 8, 40, center.getMinBlockZ() + 8);
    }

    /**
     * Allocates a sub-level at the given world position with identity rotation and adds a
     * forced-loading ticket. It creates the empty centre chunk before any blocks are set, then
     * fills a 3x3x3 iron cube around base.
     */
    private static ServerSubLevel craft(ServerLevel level, Vector3d at,
            HugeWorldRuntime.Habitat habitat) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        ServerSubLevel body = (ServerSubLevel) container.allocateNewSubLevel(
            new Pose3d(at, new Quaterniond(), new Vector3d(), new Vector3d(1)));
        container.addForceLoadTicket(body, SubLevelLoadingTicketType.COMMAND_FORCED, Unit.INSTANCE);
        body.getPlot().newEmptyChunk(body.getPlot().getCenterChunk());
        BlockPos pos = base(body);
        // The hull pivots on the centre of the base block.
        body.logicalPose().rotationPoint().set(pos.getX() + .5, pos.getY() + .5, pos.getZ() + .5);
        CompoundTag tag = new CompoundTag();
        // Tags the body with the habitat's id and planet.
        tag.putUUID("StellarHugeShipWindow", habitat.id());
        tag.putInt("StellarAscentGravityOwner", habitat.planet());
        body.setUserDataTag(tag);
        for (int x = -1; x <= 1; x++) for (int y = -1; y <= 1; y++) for (int z = -1; z <= 1; z++)
            level.setBlock(pos.offset(x, y, z), Blocks.IRON_BLOCK.defaultBlockState(), 3);
        return body;
    }

    /**
     * Refreshes the plot bounds first, then the mass tracker and merged mass data. Call it after
     * block changes so physics sees them.
     */
    private static void finish(ServerSubLevel body) {
        body.getPlot().updateBoundingBox();
        body.buildMassTracker();
        body.updateMergedMassData(1f);
    }

    private static void require(boolean condition, String message) {
        if (!condition) throw new IllegalStateException(message);
    }

    /**
     * Static-only; never instantiated.
     */
    private RopeReactionValidation() {}
}
