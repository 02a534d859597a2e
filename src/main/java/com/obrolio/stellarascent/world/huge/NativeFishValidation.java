/*
 * Runs a server-side swimming test once start() is called: it builds a glass-walled water tank
 * beside the first overworld player's habitat, spawns a salmon and a cod in it, and checks over
 * 180 counted ticks that both find underwater paths and dive. Each post-tick advances one shared
 * counter. Tick 0 builds the tank, tick 5 checks the swim-node start, every 20 ticks from 5
 * re-paths both fish, and tick 180 checks their depth. The outcome is kept in passed or failure,
 * which finished() reads. Any exception in a tick is stored as failure, and later ticks then do
 * nothing.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.StellarAscent;

import dev.ryanhcode.sable.Sable;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.AbstractFish;
import net.minecraft.world.entity.animal.AbstractSchoolingFish;
import net.minecraft.world.level.PathNavigationRegion;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.SwimNodeEvaluator;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Vector3d;

@EventBusSubscriber(modid = "stellarascent")
public final class NativeFishValidation {
    /**
     * Written on the server tick thread and volatile, so finished() sees the latest write.
     */
    private static volatile boolean running;
    private static volatile boolean passed;
    private static volatile Throwable failure;
    /**
     * Counts only ticks in which a habitat was found. 0 means the tank has not been built yet.
     */
    private static int ticks;
    /**
     * Source-space centre of the tank. It is set once at tick 0, and every later offset is taken
     * from it.
     */
    private static BlockPos center;
    /**
     * Holds the salmon first and the cod second. Later code uses getFirst() to give each its own
     * goal.
     */
    private static final List<AbstractFish> fish = new ArrayList<>();

    private NativeFishValidation() {}

    public static void start() {
        running = true;
    }

    public static boolean finished() {
        // Rethrows a stored failure, so a caller polling this sees the error instead of waiting
        // forever. Otherwise it returns true only after the tick-180 checks pass.
        if (failure != null) throw new IllegalStateException("Native fish swimming", failure);
        return passed;
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // Does nothing before start(), after success, or after the first failure.
        if (!running || passed || failure != null) return;
        try {
            ServerLevel level = event.getServer().overworld();
            // With no player online, orElseThrow throws, and the catch below records that as the
            // test failure.
            ServerPlayer player = level.players().stream().findFirst().orElseThrow();
            HugeWorldRuntime.Habitat habitat = HugeWorldRuntime.habitat(player);
            // Waits without counting the tick while the player has no habitat.
            if (habitat == null) return;
            if (ticks == 0) {
                // The tank centre is 8 blocks in +x and 4 blocks down from the player's source
                // block.
                center = habitat.source(player.position()).offset(8, -4, 0);
                // The box spans 13 blocks in x and z (centre ±6) and 11 layers in y (centre −4 to
                // +6).
                for (BlockPos at : BlockPos.betweenClosed(center.offset(-6, -4, -6), center.offset(6, 6, 6))) {
                    // Throws at the first non-resident block. Blocks already set earlier in the
                    // loop stay changed.
                    if (!habitat.loaded(at)) throw new IllegalStateException("Fish fixture page not resident: " + at);
                    // Only the outer ring in x/z and the bottom layer are glass. The top is left
                    // open.
                    boolean wall = Math.abs(at.getX() - center.getX()) == 6 || Math.abs(at.getZ() - center.getZ()) == 6 || at.getY() == center.getY() - 4;
                    // Writes go to plot coordinates with flag 2 (clients only, no neighbour
                    // updates). For centre y=60 this gives glass at 56, water at 57–64 and air at
                    // 65–66.
                    level.setBlock(habitat.plot(at), (wall ? Blocks.GLASS : at.getY() < center.getY() + 5 ? Blocks.WATER : Blocks.AIR).defaultBlockState(), 2, 0);
                }
                for (int i = 0; i < 2; i++) {
                    AbstractSchoolingFish mob = i == 0 ? EntityType.SALMON.create(level) : EntityType.COD.create(level);
                    // The salmon spawns at x−2 and the cod at x+1, both at centre+4, the top water
                    // layer. The source block goes to a body point and then through the frame to
                    // scene coordinates.
                    Vector3d point = habitat.frame().bodyToScene(habitat.bodyPoint(center.offset(i * 3 - 2, 4, 0)));
                    mob.moveTo(point.x, point.y, point.z, 0, 0);
                    mob.setPersistenceRequired();
                    mob.getPersistentData().putBoolean("StellarCommandSpawn", true);
                    // A rejected spawn fails the test rather than leaving the fish list short.
                    if (!level.addFreshEntity(mob)) throw new IllegalStateException("Fish fixture spawn rejected");
                    fish.add(mob);
                }
            }
            // Runs after the build, so the counter reads 1 at the end of the build tick and the
            // check below is four ticks later.
            ticks++;
            if (ticks == 5) for (AbstractFish mob : fish) {
                // Exercise the vanilla node-evaluator transition directly: source
                // swim-start nodes are genuinely submerged once they are resident.
                PathNavigationRegion region = new PathNavigationRegion(level,
                        habitat.plot(center.offset(-6, -4, -6)), habitat.plot(center.offset(6, 6, 6)));
                // The false argument disables breaching nodes. prepare must run before getStart,
                // and done() in the finally releases the evaluator even when a check throws.
                SwimNodeEvaluator evaluator = new SwimNodeEvaluator(false);
                evaluator.prepare(region, mob);
                try {
                    Node start = evaluator.getStart();
                    AABB box = mob.getBoundingBox();
                    // Rebuilds the start block from the mob's bounding box. The test expects this
                    // block to be dry in the region, which shows the mismatch still happens.
                    BlockPos old = BlockPos.containing(box.minX, box.minY + 0.5, box.minZ);
                    if (region.getFluidState(old).is(FluidTags.WATER)) throw new IllegalStateException("Old swimming-start mismatch not reproduced");
                    // The evaluator's own start node must lie in water inside the same region.
                    if (!region.getFluidState(new BlockPos(start.x, start.y, start.z)).is(FluidTags.WATER)) {
                        throw new IllegalStateException("Corrected swimming start is outside native water");
                    }
                } finally { evaluator.done(); }
                StellarAscent.LOGGER.info("NATIVE FISH START PASSED: previous world-space node misses resident water; corrected local node is submerged");
            }
            // Fires at ticks 5, 25, 45 … 165, nine times before the final check.
            if (ticks >= 5 && ticks % 20 == 5) for (AbstractFish mob : fish) {
                // The salmon aims at x−2, straight below its spawn, and the cod at x+1. Both aim
                // at y=centre−2, the second water layer above the glass floor. Accuracy 0 requires
                // that exact block.
                BlockPos target = habitat.plot(center.offset(mob == fish.getFirst() ? -2 : 1, -2, 0));
                Path path = mob.getNavigation().createPath(target, 0);
                if (path == null || !path.canReach()) throw new IllegalStateException("Native swimming path cannot reach submerged goal: "
                        + mob.getType() + " source=" + habitat.source(mob.position()) + " tracking=" + (Sable.HELPER.getTrackingSubLevel(mob) != null)
                        + " wet=" + mob.isInWater());
                mob.getNavigation().moveTo(path, 1.0);
            }
            // Depth counts layers below the first air layer (centre+5), so a fish in the top water
            // layer logs depth 1.
            if (ticks % 40 == 0) for (AbstractFish mob : fish) {
                StellarAscent.LOGGER.info("NATIVE FISH PROBE: {} depth={} wet={} tracking={} velocity={}", mob.getType(),
                        center.getY() + 5 - habitat.source(mob.position()).getY(), mob.isInWater(),
                        Sable.HELPER.getTrackingSubLevel(mob) != null, mob.getDeltaMovement());
            }
            if (ticks < 180) return;
            for (AbstractFish mob : fish) {
                BlockPos point = habitat.source(mob.position());
                // Each fish must be alive, in water, and at or below centre+2, which is at least
                // two layers under the top water layer.
                if (!mob.isAlive() || !mob.isInWater() || point.getY() > center.getY() + 2) {
                    throw new IllegalStateException("Fish remains at surface instead of diving: " + mob.getType() + " " + point);
                }
                // A fish that passes is removed before the next one is checked.
                mob.discard();
            }
            passed = true;
            running = false;
            StellarAscent.LOGGER.info("NATIVE FISH SWIMMING PASSED: real salmon and cod find underwater paths and dive from the surface in streamed water");
        } catch (Throwable ex) {
            // Stored here so the early return above stops all later ticks.
            failure = ex;
            StellarAscent.LOGGER.error("NATIVE FISH SWIMMING FAILED", ex);
        }
    }
}
