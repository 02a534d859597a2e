/*
 * Checks in a singleplayer world that a real thruster lights up its surroundings and then leaves
 * no light behind. The caller invokes `tick` repeatedly. Each call returns false while waiting and
 * true once every check passes; a failed check, or more than 500 calls in one phase, throws. Stage
 * 0 hands setup to the server thread. Stage 1 samples light one block out along the exhaust until
 * it has ten bright readings, then hands shutdown to the server. Stage 2 requires the light to be
 * gone. `ready` and `failure` are volatile because the server thread writes them and the client
 * thread reads them.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.world.LoadedRaycastValidation;

import dev.propulsionteam.propulsionsimulated.content.thruster.AbstractThrusterBlockEntity;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.simulated_team.simulated.content.physics_staff.PhysicsStaffServerHandler;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

final class ThrusterLightingValidation {
    private static int ticks;
    private static int stage;
    private static volatile boolean ready;
    private static volatile Throwable failure;
    private static BlockPos enginePos;
    private static int litSamples;

    /**
     * Needs an integrated server, a client player and `assist` inside a ship sub-level. The server
     * tasks dereference all of these without checks.
     */
    static boolean tick(Minecraft mc, BlockPos assist) {
        if (failure != null) {
            // A throwable caught in the setup task is rethrown here, on the calling thread,
            // wrapped with context.
            throw new IllegalStateException("Thruster illumination fixture", failure);
        }
        // Counts calls in the current phase. It is reset when stage 2 begins, so shutdown gets its
        // own 500-call limit and its own 50-call settling wait.
        if (++ticks > 500) {
            throw new IllegalStateException("Thruster illumination timed out at " + stage);
        }
        if (stage == 0) {
            stage = 1;
            // Setup runs on the server thread; this call returns at once, and later calls poll
            // `ready`.
            mc.getSingleplayerServer().execute(() -> {
                try {
                    ServerPlayer player = mc.getSingleplayerServer().getPlayerList()
                            .getPlayer(mc.player.getUUID());
                    ServerLevel level = player.serverLevel();
                    LoadedRaycastValidation.check(level, assist);
                    SubLevel ship = Sable.HELPER.getContaining(level, assist);
                    PhysicsStaffServerHandler.get(level).toggleLock(ship.getUniqueId());
                    // The thruster goes 5 blocks above `assist` on the same ship, facing up when
                    // its block state has a facing property.
                    enginePos = assist.above(5);
                    Block engine = BuiltInRegistries.BLOCK.get(
                            ResourceLocation.parse("createpropulsion:creative_thruster"));
                    // A missing registry id falls back to air, so air means the thruster block is
                    // not registered.
                    if (engine == Blocks.AIR) {
                        throw new IllegalStateException("Missing native creative thruster");
                    }
                    BlockState state = engine.defaultBlockState();
                    if (state.hasProperty(BlockStateProperties.FACING)) {
                        state = state.setValue(BlockStateProperties.FACING, Direction.UP);
                    }
                    level.setBlock(enginePos, state, Block.UPDATE_ALL);
                    // Refreshes the ship plot's bounds after adding a block to the ship.
                    ship.getPlot().updateBoundingBox();
                    AbstractThrusterBlockEntity thruster =
                            (AbstractThrusterBlockEntity) level.getBlockEntity(enginePos);
                    // Peripheral control with a digital input of 1.0 runs the thruster at full
                    // throttle without any player input.
                    thruster.setControlMode(AbstractThrusterBlockEntity.ControlMode.PERIPHERAL);
                    thruster.setDigitalInput(1.0F);
                    thruster.notifyUpdate();
                    ready = true;
                } catch (Throwable t) {
                    failure = t;
                }
            });
            return false;
        }
        // Waits until the server task has finished and the client has received the thruster's
        // block entity.
        if (!ready || !(mc.level.getBlockEntity(enginePos) instanceof AbstractThrusterBlockEntity thruster)) {
            return false;
        }
        // The first light sample is taken only after 50 calls, giving the thruster and lighting
        // time to update.
        if (stage == 1 && ticks > 50) {
            Vec3 nozzle = thruster.getParticleDebugNozzlePositionLocal();
            BlockPos target = BlockPos.containing(nozzle.add(
                    thruster.getParticleDebugExhaustDirectionLocal().normalize().scale(1.0)));
            int light = DynamicLights.light(0, mc.level, target) & 0xFFFF;
            // Any single dim sample fails at once, so all ten counted samples must read at least
            // 128.
            if (light < 128) {
                throw new IllegalStateException("Ignited thruster left surrounding blocks dark: light=" +
                        light + " throttle=" + thruster.getEffectiveThrottle() +
                        " active=" + thruster.isVisuallyActive());
            }
            if (++litSamples < 10) {
                return false;
            }
            stage = 2;
            // Clearing `ready` makes later calls wait until the server has applied the zero input.
            ready = false;
            mc.getSingleplayerServer().execute(() -> {
                ServerLevel level = mc.getSingleplayerServer().getPlayerList()
                        .getPlayer(mc.player.getUUID()).serverLevel();
                AbstractThrusterBlockEntity server =
                        (AbstractThrusterBlockEntity) level.getBlockEntity(enginePos);
                server.setDigitalInput(0.0F);
                server.notifyUpdate();
                ready = true;
            });
            ticks = 0;
        } else if (stage == 2 && ticks > 50) {
            Vec3 nozzle = thruster.getParticleDebugNozzlePositionLocal();
            BlockPos target = BlockPos.containing(nozzle.add(
                    thruster.getParticleDebugExhaustDirectionLocal().normalize().scale(1.0)));
            // After shutdown, any nonzero light at the same spot counts as leftover illumination.
            if ((DynamicLights.light(0, mc.level, target) & 0xFFFF) != 0) {
                throw new IllegalStateException("Stopped thruster left stale illumination");
            }
            StellarAscent.LOGGER.info("THRUSTER DYNAMIC LIGHT PASSED: actual native engine ignition, " +
                    "{} illuminated nozzle-neighbour samples, complete shutdown cleanup", litSamples);
            return true;
        }
        return false;
    }

    private ThrusterLightingValidation() {
    }
}
