/*
 * Runs a client-side check, driven by repeated tick(mc) calls, that an arena Ender Dragon keeps
 * rendering, moving, animating and ticking once per client tick while the player watches it from
 * three distances in turn. tick is a stage machine. Stage 0 waits, then has the integrated server
 * put the player in creative flight at the first distance. Stage 1 waits for arrival and terrain,
 * then finds the one client dragon and records its baselines. Stage 2 keeps aiming at it and then
 * compares against those baselines. Server work runs on the server thread and reports back through
 * the volatile ready and failure fields.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.world.huge.ArenaDragonIdentity;
import com.obrolio.stellarascent.world.huge.CubeSurface;
import com.obrolio.stellarascent.world.huge.HugeBody;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.huge.InteriorLayers;
import com.obrolio.stellarascent.world.huge.WorldScale;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

public final class DragonDistanceValidation {
    /**
     * Distances in blocks from the dragon's island, used in this order; index selects the current
     * one, and the last entry is the one that skips the lower distance bound.
     */
    private static final int[] DISTANCES = {240, 1024, 80};
    private static int stage, ticks, index, dragonTick, playerTick, draws;
    /**
     * Written from the server thread inside server callbacks and read on the client thread, so
     * these two fields are volatile.
     */
    private static volatile boolean ready;
    private static volatile Throwable failure;
    private static UUID dragonId;
    private static EnderDragon dragon;
    private static Vec3 start;
    private static float animation;

    /**
     * Counts calls only for the dragon recorded in stage 1; until dragonId is set, equals(null) is
     * false and nothing is counted, and draws is reset whenever new baselines are taken.
     */
    public static void rendered(EnderDragon entity) {
        if (entity.getUUID().equals(dragonId)) {
            draws++;
        }
    }

    /**
     * Returns true once all three distances pass, false while waiting, and throws on any failed
     * requirement or stored server failure; ticks only counts calls made while a player exists in
     * a local huge world that is not mid-entry.
     */
    static boolean tick(Minecraft mc) {
        if (failure != null) {
            throw new IllegalStateException("Distant dragon fixture", failure);
        }
        if (mc.player == null || !ClientHugeWorld.local() || ClientUniverse.entering()) {
            return false;
        }
        // Keeps the game ticking when the window loses focus, since a pause would stall the tick
        // counts being measured.
        mc.options.pauseOnLostFocus = false;
        ticks++;
        if (stage == 0 && ticks > 100) {
            stage = 1;
            ticks = 0;
            server(mc, p -> {
                var h = HugeWorldRuntime.habitat(p);
                var surface = HugeBody.terrain(UniverseRegistry.entry(h.planet()).spec(), WorldScale.HUGE).surface(h.planet());
                p.setGameMode(GameType.CREATIVE);
                p.getAbilities().flying = true;
                p.onUpdateAbilities();
                // The arrival callback sets ready, which stage 1 waits for before looking for the
                // dragon.
                HugeWorldRuntime.portalArrival(
                        p,
                        h.planet(),
                        CubeSurface.Face.TOP.toBody(
                                DISTANCES[0] + 0.5,
                                surface.halfExtent() + InteriorLayers.END_BASE + 120L,
                                0.5
                        ),
                        a -> ready = true
                );
            });
        }
        // Besides arrival, stage 1 waits more than 180 ticks and for the frame's patch to report
        // end(), so terrain has been handed off before the dragon is inspected.
        if (stage == 1 && ready && ticks > 180 && ClientHugeWorld.frame(1).patch().end()) {
            dragon = null;
            int count = 0;
            for (var entity : mc.level.entitiesForRendering()) {
                if (entity instanceof EnderDragon d) {
                    dragon = d;
                    count++;
                }
            }
            require(count == 1, "one tracked client dragon at " + DISTANCES[index] + " blocks: " + count);
            // On later distances the same UUID must be found, proving the boss survived the
            // player's move.
            if (dragonId != null) {
                require(dragon.getUUID().equals(dragonId), "same boss after terrain handoff");
            }
            dragonId = dragon.getUUID();
            dragonTick = dragon.tickCount;
            playerTick = mc.player.tickCount;
            start = dragon.position();
            animation = dragon.flapTime;
            draws = 0;
            StellarAscent.LOGGER.info(
                    "DRAGON CLIENT STATE: arena={} active={}:{} belongs={} position={} player={} distance={} sky={}",
                    ((ArenaDragonIdentity) dragon).stellarAscent$arena(),
                    ClientHugeWorld.active().planet(),
                    ClientHugeWorld.active().patch().face(),
                    ClientArenaDragons.belongsToView(dragon),
                    dragon.position(),
                    mc.player.position(),
                    dragon.distanceTo(mc.player),
                    LightTexture.sky(mc.getEntityRenderDispatcher().getPackedLightCoords(dragon, 1)));
            require(ClientArenaDragons.belongsToView(dragon), "arena identity reaches client after handoff");
            require(LightTexture.sky(mc.getEntityRenderDispatcher().getPackedLightCoords(dragon, 1)) == 15,
                    "distant dragon keeps End ambient lighting");
            // The player must be within 160 blocks of the target distance; at 1024 that is between
            // 864 and 1184 blocks. At 80 the lower bound would still demand more than 80 blocks,
            // so index 2 skips it and only the upper bound of 240 applies.
            require(dragon.distanceToSqr(mc.player) > (DISTANCES[index] - 160.0) * (DISTANCES[index] - 160.0) || index == 2,
                    "fixture really is distant");
            require(dragon.distanceToSqr(mc.player) < (DISTANCES[index] + 160.0) * (DISTANCES[index] + 160.0),
                    "dragon remains over its island, not in hidden plot storage");
            aim(mc);
            stage = 2;
            ticks = 0;
        }
        if (stage == 2) {
            aim(mc);
            require(!dragon.isRemoved(), "dragon stays paired at distance");
            // Stage 2 aims every tick and measures only after 120 ticks have passed.
            if (ticks < 120) {
                return false;
            }
            int elapsed = mc.player.tickCount - playerTick;
            int advanced = dragon.tickCount - dragonTick;
            StellarAscent.LOGGER.info(
                    "DISTANT DRAGON: distance={} clientTicks={}/{} movement={} animation={} draws={} parentChunk={} persistentMarker={}",
                    DISTANCES[index],
                    advanced,
                    elapsed,
                    dragon.position().distanceTo(start),
                    dragon.flapTime - animation,
                    draws,
                    mc.level.getChunkSource().hasChunk(dragon.chunkPosition().x, dragon.chunkPosition().z),
                    dragon.getPersistentData().contains("StellarArena"));
            // Allows a drift of two ticks; for example, after 120 player ticks the dragon must
            // have advanced between 118 and 122.
            require(elapsed >= 100 && Math.abs(advanced - elapsed) <= 2,
                    "client dragon ticks exactly once per tick at " + DISTANCES[index] + ": " + advanced + "/" + elapsed);
            require(Math.abs(dragon.flapTime - animation) > 0.05, "distant wing animation advances");
            require(dragon.position().distanceTo(start) > 2.0, "distant client position advances");
            require(draws >= 30, "dragon actually rendered at distance: " + draws);
            Screenshot.grab(mc.gameDirectory,
                    "dev127-dragon-" + DISTANCES[index] + ".png",
                    mc.getMainRenderTarget(),
                    m -> {
                    });
            // Pre-increment moves to the next distance; after the third pass the whole check
            // succeeds.
            if (++index == DISTANCES.length) {
                StellarAscent.LOGGER.info("DISTANT DRAGON PASSED: actual rendering, movement, animation, single ticking and same UUID at 240, 1024 and 80 blocks");
                return true;
            }
            stage = 1;
            ticks = 0;
            // Cleared before the move so stage 1 waits for the new arrival instead of the previous
            // one.
            ready = false;
            // Move the player to the next test distance from the dragon's island
            server(mc, p -> {
                var h = HugeWorldRuntime.habitat(p);
                HugeWorldRuntime.portalArrival(
                        p,
                        h.planet(),
                        h.bodyPoint(new BlockPos(DISTANCES[index], 120, 0)),
                        a -> ready = true
                );
            });
        }
        // Any stage that takes 900 ticks or more fails the run instead of waiting forever.
        require(ticks < 900, "distant dragon fixture stalled at stage " + stage);
        return false;
    }

    /**
     * Points the player's eyes at a spot two blocks above the dragon's position; the old rotations
     * are set too so rendering does not interpolate from the previous view.
     */
    private static void aim(Minecraft mc) {
        Vec3 delta = dragon.position().add(0, 2, 0).subtract(mc.player.getEyePosition());
        float yaw = (float) Math.toDegrees(-Math.atan2(delta.x, delta.z));
        float pitch = (float) Math.toDegrees(-Math.atan2(delta.y, Math.hypot(delta.x, delta.z)));
        mc.player.setYRot(yaw);
        mc.player.yRotO = yaw;
        mc.player.setXRot(pitch);
        mc.player.xRotO = pitch;
    }

    /**
     * Looks the player up again by UUID on the server thread; any throwable is kept in failure and
     * rethrown at the start of the next client tick.
     */
    private static void server(Minecraft mc, Consumer<ServerPlayer> action) {
        UUID id = mc.player.getUUID();
        mc.getSingleplayerServer().execute(() -> {
            try {
                action.accept(mc.getSingleplayerServer().getPlayerList().getPlayer(id));
            } catch (Throwable t) {
                failure = t;
            }
        });
    }

    private static void require(boolean ok, String message) {
        if (!ok) {
            throw new IllegalStateException(message);
        }
    }
}
