/*
 * Runs a one-time in-game check of the scope's local target picking, driven from client ticks. On
 * the first call with a player in an active universe, it posts a task to the integrated server.
 * That task moves the player and spawns a frozen cow 80 blocks ahead. It then uses
 * ScopeLocalTargets.pick to check four cases: range 10 finds the cow, range 1 does not, a stone
 * block in between hides it, and leaves in that spot are picked instead. Results return through
 * the volatile done and failure fields. A finally block removes the cow, restores the block and
 * moves the player back.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.discovery.ScopeLocalTargets;
import com.obrolio.stellarascent.world.discovery.VanillaScans;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** In-game regression for range control and obstruction. */
final class ScopeScannerValidation {
    /**
     * Set on the first eligible tick, so the server task is posted only once.
     */
    private static boolean started;
    /**
     * Written on the server thread and read in tick, hence volatile.
     */
    private static volatile boolean done;
    private static volatile Throwable failure;

    /**
     * Returns true once the check has passed and rethrows a recorded server-side failure. It
     * returns false while waiting or before a player is in an active universe.
     */
    static boolean tick(Minecraft mc) {
        if (failure != null) {
            throw new IllegalStateException("Scope scanner regression", failure);
        }
        if (done) {
            return true;
        }
        if (started || mc.player == null || !ClientUniverse.active()) {
            return false;
        }
        started = true;
        UUID id = mc.player.getUUID();
        IntegratedServer server = mc.getSingleplayerServer();
        // The scene is built on the server thread because it edits the level and spawns an entity.
        server.execute(() -> {
            ServerPlayer p = server.getPlayerList().getPlayer(id);
            ServerLevel level = p.serverLevel();
            Vec3 origin = p.position();
            Cow cow = EntityType.COW.create(level);
            BlockPos wall = null;
            BlockState old = null;
            try {
                // Moves the player 128 blocks along +x and high up (8 below the build limit,
                // capped at 256), at yaw 180 and level pitch.
                p.setPos(origin.x + 128.0, Math.min(
                        level.getMaxBuildHeight() - 8, 256), origin.z);
                p.setYRot(180.0F);
                p.setXRot(0.0F);
                Vec3 eye = p.getEyePosition();
                cow.setNoAi(true);
                cow.setNoGravity(true);
                // The cow sits 80 blocks along +x, slightly below eye height; no AI and no gravity
                // keep it in place.
                cow.moveTo(eye.x + 80.0, eye.y - 0.7, eye.z, 0.0F, 0.0F);
                level.getChunk(cow.blockPosition());
                level.addFreshEntity(cow);
                // Aim is +x turned by the player's scene-to-cosmic rotation, not by the yaw, so a
                // hit shows that picking follows the optical direction.
                Vec3 direction = UniverseTravel.rotate(
                        UniverseTravel.sceneToCosmic(p), new Vec3(1.0, 0.0, 0.0));
                CompoundTag scan = ScopeLocalTargets.pick(
                        p, direction, 10);
                if (scan == null || !scan.getString("Id").equals(VanillaScans.mobId(cow))) {
                    throw new IllegalStateException(
                            "80-block cow not selected with optical aim independent of yaw");
                }
                CompoundTag shortScan = ScopeLocalTargets.pick(p, direction, 1);
                if (shortScan != null && shortScan.getString("Id").equals(VanillaScans.mobId(cow))) {
                    throw new IllegalStateException("Zoom did not control range");
                }

                // A stone block halfway along the aim, 40 blocks out, must hide the cow; flag 3
                // updates neighbours and notifies clients.
                wall = BlockPos.containing(eye.add(40.0, 0.0, 0.0));
                old = level.getBlockState(wall);
                level.setBlock(wall, Blocks.STONE.defaultBlockState(), 3);
                scan = ScopeLocalTargets.pick(p, direction, 10);
                if (scan != null && scan.getString("Id").equals(VanillaScans.mobId(cow))) {
                    throw new IllegalStateException("Scanned cow through wall");
                }
                // Leaves in the same spot must become the picked target ahead of the cow.
                level.setBlock(wall, Blocks.OAK_LEAVES.defaultBlockState(), 3);
                scan = ScopeLocalTargets.pick(p, direction, 10);
                if (scan == null || !scan.getString("Id").equals(
                        VanillaScans.plantId(Blocks.OAK_LEAVES.defaultBlockState()))) {
                    throw new IllegalStateException("Foreground plant not selected");
                }

                StellarAscent.LOGGER.info("SCOPE SCANNER PASSED: distant mob, optical pan, zoom range, "
                        + "wall occlusion and foreground plant");
                done = true;
            } catch (Throwable t) {
                // Catching Throwable passes errors as well as exceptions back to the client
                // thread.
                failure = t;
            } finally {
                cow.discard();
                // The old block is restored only if the wall step was reached.
                if (wall != null && old != null) {
                    level.setBlock(wall, old, 3);
                }
                p.setPos(origin);
            }
        });
        return false;
    }
}
