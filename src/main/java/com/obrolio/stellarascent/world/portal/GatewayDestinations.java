/*
 * Chooses where a gateway trip lands on a planet and moves the player there. resolve returns a
 * future body-space point: the core landing, a fixed point above the terrain, or a surface site
 * prepared asynchronously. travel waits for that future on the server, reports failures to the
 * player and the log, then calls portalArrival with a per-mode preparation step. platform is that
 * step for surface arrivals.
 */
package com.obrolio.stellarascent.world.portal;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.world.huge.CoreNetwork;
import com.obrolio.stellarascent.world.huge.CubeSurface;
import com.obrolio.stellarascent.world.huge.HugeBody;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.huge.WorldScale;

import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

public final class GatewayDestinations {
    public static CompletableFuture<Vector3d> resolve(ServerPlayer player, int planet, PortalDestination mode) {
        // An unknown planet and an inactive core both fail with the same message.
        if (!UniverseRegistry.valid(planet) || !CoreNetwork.activated(player, planet))
            return CompletableFuture.failedFuture(new IllegalArgumentException(
                    "That core has not been activated."));
        return switch (mode) {
            case CORE -> CompletableFuture.completedFuture(CoreNetwork.landing(planet));
            // The orbit point sits on +Y, 8192 blocks past the terrain half extent, offset 0.5 on
            // X and Z.
            case ORBIT -> CompletableFuture.completedFuture(new Vector3d(0.5, HugeBody.terrain(
                    UniverseRegistry.entry(planet).spec(), WorldScale.HUGE).halfExtent() + 8192L, 0.5));
            case SURFACE -> HugeWorldRuntime.portalSite(player, planet, CubeSurface.Face.TOP, 0L, 0L, false);
        };
    }

    public static void travel(ServerPlayer player, int planet, PortalDestination mode) {
        // Passing the server as executor runs the callback on the server's executor, not on the
        // thread that completed the future.
        resolve(player, planet, mode).whenCompleteAsync((point, error) -> {
            // The player may have left while the destination was being prepared; then nothing is
            // done.
            if (player.isRemoved()) return;
            if (error != null) {
                player.sendSystemMessage(Component.literal("The destination could not be prepared. Please try again."));
                StellarAscent.LOGGER.warn("Gateway destination preparation failed", error);
                return;
            }
            player.setPortalCooldown();
            // CORE prepares a station and SURFACE builds a platform; ORBIT passes no preparation
            // step.
            HugeWorldRuntime.portalArrival(player, planet, point,
                    mode == PortalDestination.CORE ? h -> CoreNetwork.prepareStation(player.serverLevel(), h)
                    : mode == PortalDestination.SURFACE ? h -> platform(player.serverLevel(), h, point) : null);
        }, player.server);
    }

    /** Fills air or fluid in the 3x3 area below the arrival point with end stone bricks. */
    public static void platform(ServerLevel level, HugeWorldRuntime.Habitat habitat, Vector3d point) {
        // The body-space point goes to scene space, then to a block position in the habitat
        // source.
        Vector3d v = habitat.frame().bodyToScene(point);
        BlockPos source = habitat.source(new Vec3(v.x, v.y, v.z));
        habitat.scene().prepareArrival(() -> {
            for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) {
                BlockPos pos = habitat.plot(source.offset(x, -1, z));
                BlockState state = level.getBlockState(pos);
                // Only air or blocks holding a fluid are replaced, so solid ground stays; flag 3
                // sends a block update and syncs clients.
                if (state.isAir() || !state.getFluidState().isEmpty())
                    level.setBlock(pos, Blocks.END_STONE_BRICKS.defaultBlockState(), 3);
            }
        });
        // Refresh collision for the pages covering the pad.
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++)
            habitat.scene().refreshCollision(habitat.page(source.offset(x, -1, z)));
    }

    private GatewayDestinations() {
    }
}
