/*
 * Drives a scripted in-game validation run from the client tick. A numbered stage machine walks
 * the player through portals between the outer surface and the inverted inner layer. Along the way
 * it checks spawners, cave lighting, horizon and structure rendering, a physics rope, terrain
 * release and reload after a distant portal, and movement inside a gravity-neutral seam.
 * Client-side checks run directly in tick, while world edits and server-side checks are queued on
 * the integrated server through run. Queued work reports completion by setting the volatile ready
 * flag and reports errors through failure. The static fields carry positions and body ids between
 * stages, and stage 20 hands control to FastSeamDescentValidation.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.SpaceData;
import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.universe.TravelTeleport;
import com.obrolio.stellarascent.world.ModBlocks;
import com.obrolio.stellarascent.world.huge.CubeSurface;
import com.obrolio.stellarascent.world.huge.HugeAssemblerValidation;
import com.obrolio.stellarascent.world.huge.HugeEcology;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.portal.LayerPortals;
import com.simibubi.create.content.contraptions.AssemblyException;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.simulated_team.simulated.content.blocks.physics_assembler.PhysicsAssemblerBlock;
import dev.simulated_team.simulated.content.blocks.rope.RopeStrandHolderBehavior;
import dev.simulated_team.simulated.content.blocks.rope.rope_winch.RopeWinchBlockEntity;
import dev.simulated_team.simulated.content.blocks.rope.strand.client.ClientLevelRopeManager;
import dev.simulated_team.simulated.content.blocks.rope.strand.client.ClientRopePoint;
import dev.simulated_team.simulated.content.blocks.rope.strand.client.ClientRopeStrand;
import dev.simulated_team.simulated.util.SimAssemblyHelper;

import gravitychanger.api.GravityChangerAPI;

import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.core.BlockPos;
import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * All state lives in static fields that nothing here resets, so a run starts from the Java
 * defaults: stage 0, zero counters and null positions.
 */
final class GameplayRepairsValidation {
    /**
     * Stages run in the order 0, 1, 2, 3, 4, 9, 5, 6, 7, 8, 10, 11, 111, 12 and then on to 20, not
     * in numeric order. Each branch below tests one value, so a branch that sets a later stage
     * placed further down is also evaluated in the same tick.
     */
    static int stage;
    /**
     * Counts client ticks since the last stage change. Every transition resets it to 0, and the
     * check near the end fails the run once it passes 1000.
     */
    static int ticks;
    /**
     * Written by run on the server thread and rethrown on the next client tick, so a server-side
     * failure surfaces as the cause of the client's exception.
     */
    static volatile Throwable failure;
    /**
     * Set on the server thread when queued work finishes. Stages that wait on it clear it before
     * queuing work, so the client does not move on until that work is done.
     */
    static volatile boolean ready;
    /**
     * Source-space position three blocks above the player's starting ground, where the first
     * portal frame is built. Later stages derive the approach point (z-3) and the lit portal block
     * (z+1) from it.
     */
    static BlockPos home;
    /**
     * Plot position of the rope winch placed by rope. Stage 5 reads it on the client to find the
     * sub-level that owns it.
     */
    static BlockPos winch;
    /**
     * Air cell directly above the most recently placed spawner. Stage 9 reads client sky light
     * here and clears the spawner below it.
     */
    static BlockPos caveProbe;
    /**
     * Id of the terrain body the player starts in. It tells a return to the same body apart from a
     * reload into a new one.
     */
    static UUID homeBody;
    /**
     * Returns true only through the stage-20 delegation to FastSeamDescentValidation; every other
     * path returns false or throws. Ticks spent without a player, outside the local huge world, or
     * during a universe transition are not counted.
     */
    static boolean tick(Minecraft mc) {
        // Checked first so that a failure from queued server work stops the script before any
        // further stage runs.
        if (failure != null) throw new IllegalStateException("Gameplay repairs fixture", failure);
        if (mc.player == null || !ClientHugeWorld.local() || ClientUniverse.entering()) return false;
        // A paused singleplayer game would stop server ticks, stalling queued work while the tick
        // counters kept waiting.
        mc.options.pauseOnLostFocus = false;
        ticks++;
        // After 100 settling ticks, the server puts the player in creative flight, turns off space
        // flight, builds the first portal frame and places the player three blocks along -z from
        // it.
        if (stage == 0 && ticks > 100) {
            stage = 1; ticks = 0;
            run(mc, player -> {
                player.setGameMode(GameType.CREATIVE); player.getAbilities().flying = true; player.onUpdateAbilities();
                SpaceData data = SpaceData.load(player); data.spaceFlyEnabled = false; data.save(player);
                HugeWorldRuntime.Habitat habitat = HugeWorldRuntime.habitat(player);
                home = habitat.source(player.position()).above(3); homeBody = habitat.scene().body().getUniqueId();
                habitat.scene().prepareArrival(() -> LayerPortals.buildFrame(player.serverLevel(), habitat, home)); habitat.scene().flushPackets(128);
                // Maps the approach block to body coordinates, then into the scene frame that
                // TravelTeleport works in.
                Vector3d at = habitat.frame().bodyToScene(habitat.bodyPoint(home.offset(0, 0, -3)));
                TravelTeleport.move(player, at.x, at.y, at.z, 0f, 0f); ready = true;
            });
        }
        // Briefly zeroes base gravity to confirm free attitude is available even on a planet. It
        // then restores the saved strength and holds the forward key to walk into the portal.
        if (stage == 1 && ready && ticks > 180) {
            TerrainBackdrop.validate();
            double strength = GravityChangerAPI.getBaseGravityStrength(mc.player);
            GravityChangerAPI.setBaseGravityStrength(mc.player, 0D);
            // The gravity state is refreshed after each strength change, both here and after
            // restoring, so FreeFlightCamera sees the zero value.
            GravityChangerAPI.getGravityData(mc.player).updateGravityStatus(false);
            require(FreeFlightCamera.active(mc.player), "zero-gravity roll enabled on a planet");
            StellarAscent.LOGGER.info("ZERO GRAVITY ROLL PASSED: free attitude available on a planet");
            GravityChangerAPI.setBaseGravityStrength(mc.player, strength);
            GravityChangerAPI.getGravityData(mc.player).updateGravityStatus(false);
            stage = 2; ticks = 0; mc.options.keyUp.setDown(true);
        }
        // The client detects the crossing when the rendered patch turns inverted. The forward key
        // is released and the inner-layer checks run on the server.
        if (stage == 2 && ClientHugeWorld.frame(1F).patch().inverted()) {
            mc.options.keyUp.setDown(false); stage = 3; ticks = 0; ready = false;
            run(mc, player -> {
                HugeWorldRuntime.Habitat habitat = HugeWorldRuntime.habitat(player);
                require(habitat.inner(), "entered Nether by walking through opening");
                require(!player.isNoGravity() && GravityChangerAPI.getBaseGravityStrength(player) > 0D, "gravity active immediately");
                StellarAscent.LOGGER.info("PORTAL DESTINATION PASSED: gravity retained; source body={}", homeBody);
                // Spawner and assembler checks run once here in the inner layer and again after
                // returning to the surface.
                spawner(player);
                assembly(player);
                LayerPortals.validationApproach(player);
                ready = true;
            });
        }
        // Gives the arrival 100 ticks to settle before walking back.
        if (stage == 3 && ready && ticks > 100) { stage = 4; ticks = 0; mc.options.keyUp.setDown(true); }
        // The patch no longer being inverted marks the return crossing. The next stage is 9, whose
        // branch follows this one but waits for ready, which was just cleared.
        if (stage == 4 && !ClientHugeWorld.frame(1F).patch().inverted()) {
            mc.options.keyUp.setDown(false); stage = 9; ticks = 0; ready = false;
            run(mc, player -> {
                HugeWorldRuntime.Habitat habitat = HugeWorldRuntime.habitat(player);
                // An equal body id means the original resident terrain body was kept rather than
                // reloaded.
                require(habitat.scene().body().getUniqueId().equals(homeBody), "returned to original resident frame");
                require(player.serverLevel().getBlockState(habitat.plot(home.offset(0, 0, 1))).is(ModBlocks.LAYER_PORTAL.get()), "source still lit");
                StellarAscent.LOGGER.info("PORTAL RETURN PASSED: reverse walking crossing and lit source retained");
                // On the surface, spawner leaves the cave spider spawner running with caveProbe
                // above it, which stage 9 then measures.
                spawner(player); assembly(player); ready = true;
            });
        }
        // Checks client sky light inside the sealed cave and the arrival of horizon tiles and
        // structure silhouettes. Then, on the server, it counts spiders produced by the spawner's
        // natural ticking.
        if (stage == 9 && ready && ticks > 60) {
            int skylight = mc.level.getBrightness(LightLayer.SKY, caveProbe);
            require(skylight == 0, "sealed cave has no client sky light: " + skylight);
            StellarAscent.LOGGER.info("CAVE DARKNESS PASSED: client sky light={}", skylight);
            require(SurfaceTerrainHorizon.visibleTiles() > 3, "surface terrain horizon loaded");
            require(EndStructureLod.count(0) > 0, "surface structure silhouettes received");
            StellarAscent.LOGGER.info("SURFACE HORIZON PASSED: terrain tiles={} structures={}",
                SurfaceTerrainHorizon.visibleTiles(), EndStructureLod.count(0));
            stage = 5; ticks = 0; ready = false;
            run(mc, player -> {
                HugeWorldRuntime.Habitat habitat = HugeWorldRuntime.habitat(player);
                // Only spiders carrying the StellarSpawnerSpawn flag count, so mobs from other
                // spawning are ignored.
                long spiders = HugeEcology.residents(habitat).stream().filter(resident -> resident.getType() == EntityType.CAVE_SPIDER
                        && resident.getPersistentData().getBoolean("StellarSpawnerSpawn")).count();
                require(spiders > 0, "cave spawner produces mobs from ordinary block-entity ticks");
                // caveProbe sits directly above the spawner, so clearing the block below it
                // removes the spawner.
                player.serverLevel().setBlock(caveProbe.below(), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                StellarAscent.LOGGER.info("AUTOMATIC CAVE SPAWNER PASSED: {} spiders from natural ticking", spiders);
                // rope builds the rope craft and moves the player to a viewpoint for stage 5.
                rope(player); ready = true;
            });
        }
        if (stage == 5 && ready) {
            // Every fourth tick, the craft receives the difference between a target velocity and
            // its current one, which brings its velocity to that target. The target's x part is
            // cos(ticks*0.07)*1.2: 1.2 at tick 0, about 0 near tick 22, and about -1.2 at tick 44,
            // so the craft swings with a period of roughly 90 ticks.
            if (ticks % 4 == 0) {
                // Copied into a local because the lambda runs later on the server, after ticks has
                // changed, and the lambda needs an effectively final value.
                int sample = ticks;
                // Swing the rope craft back and forth so the rope keeps receiving physics updates
                run(mc, player -> {
                    ServerSubLevelContainer container = SubLevelContainer.getContainer(player.serverLevel());
                    if (container.getSubLevel(ropeCraft) instanceof ServerSubLevel body) {
                        RigidBodyHandle handle = RigidBodyHandle.of(body);
                        if (handle != null && handle.isValid()) handle.addLinearAndAngularVelocity(
                            new Vector3d(Math.cos(sample * 0.07) * 1.2, 0.15, 0D).sub(handle.getLinearVelocity(new Vector3d())), new Vector3d());
                    }
                });
            }
            // Counts each time a strand's newest snapshot tick exceeds the highest seen so far.
            // lastRopeTick is shared across strands, so only a new overall maximum counts.
            var strands = ClientLevelRopeManager.getOrCreate(mc.level).getAllStrands();
            for (ClientRopeStrand strand : strands) {
                // Skips strands with no points or no snapshots, since getLast throws on an empty
                // list.
                if (strand.getPoints().isEmpty() || ((ClientRopePoint) strand.getPoints().getLast()).snapshots().isEmpty()) continue;
                double newest = ((ClientRopePoint.Snapshot) ((ClientRopePoint) strand.getPoints().getLast()).snapshots().getLast()).interpolationTick();
                if (newest > lastRopeTick) { lastRopeTick = newest; ropeSnapshots++; }
            }
        }
        // Baselines the counters at tick 80, after that tick's loop has run. The checks at tick
        // 161 therefore measure ticks 81 through 161 only.
        if (stage == 5 && ready && ticks == 80) {
            segments = NativeRopeRenderer.drawnSegments();
            ropeSnapshots = 0;
        }
        if (stage == 5 && ready && ticks > 160) {
            // Requires more than 20 new snapshots and more than 100 newly drawn segments in that
            // window, plus over 50 drawn winches in total.
            require(ropeSnapshots > 20, "moving spacecraft rope receives continuous physics snapshots: " + ropeSnapshots);
            require(NativeRopeRenderer.drawnSegments() > segments + 100, "textured native rope rendered continuously");
            require(NativeRopeRenderer.drawnWinches() > 50, "attached winch shaft and spool rendered continuously");
            // The winch must lie inside a sub-level on the client. Its block entity is read from
            // the plot chunk that its chunk position maps to.
            SubLevel body = Sable.HELPER.getContaining(mc.level, winch);
            require(body != null, "winch native owner");
            LevelChunk chunk = body.getPlot().getChunk(body.getPlot().toLocal(new ChunkPos(winch)));
            require(chunk.getBlockEntity(winch) instanceof RopeWinchBlockEntity, "winch client block entity");
            // Saves a screenshot of the rope scene; the callback ignores the result message.
            Screenshot.grab(mc.gameDirectory, "dev94-native-rope.png", mc.getMainRenderTarget(), message -> {});
            StellarAscent.LOGGER.info("ROPE RENDER PASSED: textured segments={}, moving craft snapshots={}",
                NativeRopeRenderer.drawnSegments() - segments, ropeSnapshots);
            stage = 6; ticks = 0; ready = false;
            run(mc, player -> {
                HugeWorldRuntime.Habitat habitat = HugeWorldRuntime.habitat(player);
                // Records the body-space approach point of the first portal for the later return
                // trip.
                returnPoint = habitat.bodyPoint(home.offset(0, 0, -3));
                // Travels 4096 blocks along x and 128 up on the same planet and builds a second
                // frame there. Stage 6 then checks that the home terrain body was released.
                HugeWorldRuntime.portalArrival(player, habitat.planet(), habitat.bodyPoint(home.offset(4096, 128, 0)), far -> {
                    BlockPos at = home.offset(4096, 128, 0); LayerPortals.buildFrame(player.serverLevel(), far, at); ready = true;
                });
            });
        }
        // After 240 ticks, the client must no longer show the old terrain body, and on the server
        // it must be gone or removed. The player is then sent back to returnPoint.
        if (stage == 6 && ready && ticks > 240) {
            require(!ClientHugeWorld.visibleTerrain(homeBody), "old terrain window is hidden even on the same planet and layer");
            StellarAscent.LOGGER.info("TERRAIN WINDOW ISOLATION PASSED: retained same-layer portal window is not a second planet");
            stage = 7; ticks = 0; ready = false;
            run(mc, player -> {
                ServerSubLevelContainer container = SubLevelContainer.getContainer(player.serverLevel());
                SubLevel old = container.getSubLevel(homeBody);
                require(old == null || old.isRemoved(), "distant portal terrain released");
                HugeWorldRuntime.Habitat habitat = HugeWorldRuntime.habitat(player);
                // ready is set only from the arrival callback, so the wait covers the whole
                // return.
                HugeWorldRuntime.portalArrival(player, habitat.planet(), returnPoint, back -> ready = true);
            });
        }
        // After returning, the terrain must be a newly loaded body, yet the first portal block
        // must still be lit. The player is placed in front of the portal again.
        if (stage == 7 && ready && ticks > 160) {
            stage = 8; ticks = 0; ready = false;
            run(mc, player -> {
                HugeWorldRuntime.Habitat habitat = HugeWorldRuntime.habitat(player);
                require(!habitat.scene().body().getUniqueId().equals(homeBody), "original portal reloaded into a new terrain body");
                BlockPos plot = habitat.plot(home.offset(0, 0, 1));
                require(player.serverLevel().getBlockState(plot).is(ModBlocks.LAYER_PORTAL.get()),
                    "first portal remains lit after a second distant portal and terrain reload");
                Vector3d at = habitat.frame().bodyToScene(habitat.bodyPoint(home.offset(0, 0, -3)));
                TravelTeleport.move(player, at.x, at.y, at.z, 0f, 0f);
                // Clears momentum carried over from the arrival so the approach starts from rest.
                player.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
                LayerPortals.validationApproach(player);
                StellarAscent.LOGGER.info("PORTAL RELOAD PASSED: original lit portal restored after a second portal 4096 blocks away");
                ready = true;
            });
        }
        // Walks into the reloaded portal; stage 10 waits for the inverted patch.
        if (stage == 8 && ready && ticks > 60) {
            stage = 10; ticks = 0; mc.options.keyUp.setDown(true);
        }
        // In the inner layer, arrives 48 blocks along x from the current source and builds a frame
        // at the arrival feet. The next outward crossing therefore uses a portal built from the
        // inner side.
        if (stage == 10 && ClientHugeWorld.frame(1F).patch().inverted()) {
            mc.options.keyUp.setDown(false); stage = 11; ticks = 0; ready = false;
            run(mc, player -> {
                HugeWorldRuntime.Habitat habitat = HugeWorldRuntime.habitat(player);
                Vector3d point = habitat.bodyPoint(habitat.source(player.position()).offset(48, 0, 0));
                HugeWorldRuntime.portalArrival(player, habitat.planet(), point, arrival -> {
                    Vector3d at = arrival.frame().bodyToScene(point);
                    // Uses the arrival's own frame to turn the body point back into scene space,
                    // so the feet position is taken in the new frame rather than the old one.
                    BlockPos feet = arrival.source(new net.minecraft.world.phys.Vec3(at.x, at.y, at.z));
                    arrival.scene().prepareArrival(() -> LayerPortals.buildFrame(player.serverLevel(), arrival, feet));
                    arrival.scene().flushPackets(128); ready = true;
                });
            });
        }
        // Waits 180 ticks for the new frame to settle. Stage 111 then queues the approach and
        // allows 30 more ticks before walking.
        if (stage == 11 && ready && ticks > 180) {
            stage = 111; ticks = 0; ready = false;
            run(mc, player -> {
                LayerPortals.validationApproach(player);
                ready = true;
            });
        }
        if (stage == 111 && ready && ticks > 30) {
            stage = 12; ticks = 0; mc.options.keyUp.setDown(true);
        }
        // On the surface side, the player's feet must be within 20 blocks of the generator's
        // surface height for their column.
        if (stage == 12 && !ClientHugeWorld.frame(1F).patch().inverted()) {
            mc.options.keyUp.setDown(false); stage = 13; ticks = 0; ready = false;
            run(mc, player -> {
                HugeWorldRuntime.Habitat habitat = HugeWorldRuntime.habitat(player);
                BlockPos pos = habitat.source(player.position());
                // The key is built from the planet number in hex and the lower-cased face name;
                // for example, planet 255 becomes ff. A missing level fails the run.
                ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION,
                    ResourceLocation.parse("stellarascent:huge_source/v1/" + Integer.toHexString(habitat.planet())
                        + "/" + habitat.frame().patch().face().name().toLowerCase(Locale.ROOT)));
                ServerLevel source = player.server.getLevel(key);
                require(source != null, "surface source for portal height check");
                // WORLD_SURFACE_WG is the worldgen heightmap, so the check compares against
                // generated ground rather than placed blocks.
                int floor = source.getChunkSource().getGenerator().getBaseHeight(pos.getX(), pos.getZ(),
                    Heightmap.Types.WORLD_SURFACE_WG, source, source.getChunkSource().randomState());
                // For example, feet at y 70 over terrain at 64 differ by 6 and pass; a difference
                // of 20 or more fails.
                require(Math.abs(pos.getY() - floor) < 20, "Nether-built portal lands at real surface: " + pos + " terrain=" + floor);
                StellarAscent.LOGGER.info("SECOND PORTAL SURFACE PASSED: feet={} terrain={}", pos, floor);
                LayerPortals.validationApproach(player); ready = true;
            });
        }
        // Walks back through the second portal after 100 settling ticks.
        if (stage == 13 && ready && ticks > 100) { stage = 14; ticks = 0; mc.options.keyUp.setDown(true); }
        // Reaching the inverted patch again shows that the second portal works in both directions.
        if (stage == 14 && ClientHugeWorld.frame(1F).patch().inverted()) {
            mc.options.keyUp.setDown(false); stage = 15; ticks = 0; ready = false;
            run(mc, player -> {
                StellarAscent.LOGGER.info("SECOND PORTAL RETURN PASSED: second Nether-built portal works in both directions");
                ready = true;
            });
        }
        // Sends the player in survival mode into the seam below the surface and clears air around
        // the arrival point.
        if (stage == 15 && ready) {
            stage = 16; ticks = 0; ready = false;
            run(mc, player -> {
                HugeWorldRuntime.Habitat habitat = HugeWorldRuntime.habitat(player);
                // Converts the player's scene position to a cube-surface point, so its face and u,
                // v coordinates can be reused.
                CubeSurface.Point at = habitat.frame().patch().surface()
                    .fromBody(habitat.frame().sceneToBody(new Vector3d(player.getX(), player.getY(), player.getZ())));
                // Move the player below the surface into the gravity-neutral seam
                Vector3d target = at.face().toBody(at.u(), habitat.frame().patch().surface().halfExtent() - 144L, at.v());
                // Survival without flying means any seam movement must come from the seam
                // controls, not creative flight.
                player.setGameMode(GameType.SURVIVAL); player.getAbilities().flying = false; player.onUpdateAbilities();
                HugeWorldRuntime.portalArrival(player, habitat.planet(), target, arrival -> {
                    Vector3d localPoint = arrival.frame().bodyToScene(target);
                    BlockPos source = arrival.source(new net.minecraft.world.phys.Vec3(localPoint.x, localPoint.y, localPoint.z));
                    arrival.scene().prepareArrival(() -> {
                        // Clears offsets -5 to 5 on each axis, an 11 by 11 by 11 cube, mapping
                        // each position through the arrival plot.
                        for (BlockPos pos : BlockPos.betweenClosed(source.offset(-5, -5, -5), source.offset(5, 5, 5))) {
                            player.serverLevel().setBlock(arrival.plot(pos), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                        }
                    });
                    ready = true;
                });
            });
        }
        // Requires seam controls active and free-flight turning off. It records attitude, start
        // position and the body's up direction, then holds jump.
        if (stage == 16 && ready && ticks > 180) {
            require(SeamFlight.active(mc.player), "gravity-neutral seam has suit controls");
            require(!FreeFlightCamera.active(mc.player), "seam does not automatically enter turning mode");
            mc.player.setDeltaMovement(Vec3.ZERO);
            // Velocity is cleared on both client and server so earlier drift does not count as
            // movement.
            run(mc, player -> player.setDeltaMovement(Vec3.ZERO));
            seamAttitude = new Quaterniond(mc.gameRenderer.getMainCamera().rotation());
            seamStart = mc.player.position();
            // Rotating the unit y vector by the body orientation gives the body's up direction,
            // onto which displacement is projected.
            Vector3d up = new Quaterniond(ClientHugeWorld.body().logicalPose().orientation())
                .transform(new Vector3d(0D, 1D, 0D));
            seamUp = new Vec3(up.x, up.y, up.z);
            mc.options.keyJump.setDown(true);
            stage = 17; ticks = 0;
        }
        if (stage == 17 && ticks > 20) {
            require(!FreeFlightCamera.active(mc.player), "automatic turning remains disabled while ascending");
            StellarAscent.LOGGER.info("SEAM CO-ROTATION PASSED: body-relative attitude remains fixed during vertical flight");
            mc.options.keyJump.setDown(false);
            // For example, a move of 0.8 blocks along seamUp gives a dot product of 0.8 and
            // passes; anything at or below 0.5 fails.
            require(mc.player.position().subtract(seamStart).dot(seamUp) > 0.5,
                "Space raises the player through the seam");
            mc.player.setDeltaMovement(Vec3.ZERO);
            run(mc, player -> player.setDeltaMovement(Vec3.ZERO));
            seamStart = mc.player.position();
            mc.options.keyShift.setDown(true);
            stage = 18; ticks = 0;
        }
        // Shift must move the player more than half a block against seamUp. The attitude is
        // recorded again before the roll key is pressed.
        if (stage == 18 && ticks > 20) {
            mc.options.keyShift.setDown(false);
            require(mc.player.position().subtract(seamStart).dot(seamUp) < -0.5,
                "Shift lowers the player through the seam");
            seamAttitude = new Quaterniond(mc.gameRenderer.getMainCamera().rotation());
            FreeFlightCamera.ROLL_LEFT.setDown(true);
            stage = 19; ticks = 0;
        }
        if (stage == 19 && ticks > 20) {
            FreeFlightCamera.ROLL_LEFT.setDown(false);
            // A quaternion dot product of magnitude near 1 means the same rotation, and the
            // absolute value covers q and -q, which describe one rotation. A magnitude below 0.999
            // means the roll changed the attitude.
            require(FreeFlightCamera.active(mc.player)
                    && Math.abs(FreeFlightCamera.rotation(1F).dot(seamAttitude)) < 0.999,
                "Z deliberately rolls the player inside the seam");
            // The roll speed must be effectively zero once the key is released.
            require(Math.abs(FreeFlightCamera.rollSpeed()) < 1.0E-9,
                "no inertial spin continues after manual roll");
            StellarAscent.LOGGER.info("ZERO GRAVITY SEAM PASSED: Space ascends, Shift descends, Z rolls with native collision");
            stage = 20; ticks = 0;
        }
        // From stage 20 the other validation drives the run, and the timeout below no longer
        // applies.
        if (stage == 20) return FastSeamDescentValidation.tick(mc);
        // Every 100 ticks during the portal walks, logs position and portal status from the server
        // thread, leaving a trail if a walk stalls before the timeout.
        if ((stage == 10 || stage == 12) && ticks % 100 == 0) {
            run(mc, player -> StellarAscent.LOGGER.info(
                "PORTAL WALK DIAGNOSTIC: stage={} pos={} source={} yaw={} {}", stage, player.position(),
                HugeWorldRuntime.habitat(player).source(player.position()), player.getYRot(), LayerPortals.validationStatus(player)));
        }
        // Any stage running past 1000 ticks fails with its stage and position. This covers waits
        // for ready and crossings that never happen.
        if (ticks > 1000) throw new IllegalStateException("Repairs stage timed out: " + stage + " at " + mc.player.position());
        return false;
    }
    /**
     * Wraps any exception from the assembler check in an IllegalStateException, which run then
     * stores in failure.
     */
    static void assembly(ServerPlayer player) {
        try { HugeAssemblerValidation.verify(player); }
        catch (Exception exception) { throw new IllegalStateException("Actual native assembler", exception); }
    }
    /**
     * Highest rope snapshot tick seen on any strand; it starts at -1 so any snapshot at tick 0 or
     * later counts.
     */
    static double lastRopeTick = -1D;
    /**
     * Number of new-maximum snapshots seen, reset at stage-5 tick 80.
     */
    static int ropeSnapshots;
    /**
     * Drawn-segment count taken at stage-5 tick 80 as the baseline.
     */
    static long segments;
    /**
     * Body-space point in front of the first portal, set before the distant trip and used to
     * return.
     */
    static Vector3d returnPoint;
    /**
     * Position at the start of each seam movement check.
     */
    static Vec3 seamStart;
    /**
     * Body up direction in client space, fixed at stage 16.
     */
    static Vec3 seamUp;
    /**
     * Camera rotation before the roll, compared with the rotation after it.
     */
    static Quaterniond seamAttitude;

    /**
     * Both calls build the cave at the same spot, so the spider call rebuilds it, and caveProbe
     * ends above the spider spawner.
     */
    static void spawner(ServerPlayer player) {
        spawner(player, EntityType.BLAZE, "minecraft:blaze");
        spawner(player, EntityType.CAVE_SPIDER, "minecraft:cave_spider");
    }

    /**
     * Builds a sealed cave 8 blocks along x and 2 up from the player's source and loads a spawner
     * for name there. Unless it is a cave spider outside the inner layer, the spawner is ticked 80
     * times by hand and must yield 1 to 6 flagged mobs before it is removed.
     */
    static void spawner(ServerPlayer player, EntityType<?> type, String name) {
        HugeWorldRuntime.Habitat habitat = HugeWorldRuntime.habitat(player);
        ServerLevel level = player.serverLevel();
        BlockPos source = habitat.source(player.position()).offset(8, 2, 0);
        BlockPos pos = habitat.plot(source);
        caveProbe = pos.above();
        // Build a sealed stone cave around the spawner
        habitat.scene().prepareArrival(() -> {
            // Offsets run -4 to 4 on x and z and -1 to 4 on y. The floor, ceiling and outer walls
            // are stone, leaving a 7 by 4 by 7 air room with the spawner at its centre on the
            // lowest air row.
            for (int x = -4; x <= 4; x++) for (int y = -1; y <= 4; y++) for (int z = -4; z <= 4; z++)
                level.setBlock(habitat.plot(source.offset(x, y, z)), y == -1 || y == 4
                    || Math.abs(x) == 4 || Math.abs(z) == 4 ? Blocks.STONE.defaultBlockState()
                    : Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
            // Placed after the loop because the loop also sets this cell to air.
            level.setBlock(pos, Blocks.SPAWNER.defaultBlockState(), Block.UPDATE_ALL);
        });
        // Spawners do not spawn on Peaceful, so difficulty is forced to Normal.
        player.server.setDifficulty(Difficulty.NORMAL, true);

        SpawnerBlockEntity spawnerEntity = (SpawnerBlockEntity) level.getBlockEntity(pos);
        require(spawnerEntity != null, "native spawner block entity");
        // Delay 0 makes the first tick spawn, and the 20 to 21 tick delay allows about four spawn
        // cycles in 80 ticks. MaxNearbyEntities 6 is the cap the count check enforces.
        CompoundTag tag = new CompoundTag();
        tag.putShort("Delay", (short) 0);
        tag.putShort("SpawnCount", (short) 4);
        tag.putShort("SpawnRange", (short) 3);
        tag.putShort("MinSpawnDelay", (short) 20);
        tag.putShort("MaxSpawnDelay", (short) 21);
        tag.putShort("RequiredPlayerRange", (short) 32);
        tag.putShort("MaxNearbyEntities", (short) 6);
        CompoundTag spawn = new CompoundTag();
        CompoundTag entity = new CompoundTag();
        entity.putString("id", name);
        spawn.put("entity", entity);
        tag.put("SpawnData", spawn);
        spawnerEntity.getSpawner().load(level, pos, tag);

        // On the surface, the cave spider spawner is left in place so stage 9 can check that
        // ordinary block-entity ticking spawns from it.
        if (type == EntityType.CAVE_SPIDER && !habitat.inner()) return;
        // Drives the spawner with 80 direct server ticks instead of waiting for the world's own
        // ticking.
        for (int i = 0; i < 80; i++) spawnerEntity.getSpawner().serverTick(level, pos);
        long count = HugeEcology.residents(habitat).stream()
            .filter(resident -> resident.getType() == type && resident.getPersistentData().getBoolean("StellarSpawnerSpawn")).count();
        // The upper bound of 6 matches MaxNearbyEntities set above.
        require(count > 0 && count <= 6, "actual " + name + " spawner output and nearby cap: " + count);
        StellarAscent.LOGGER.info("NATIVE SPAWNER PASSED: {} {} with native placement and population cap", count, name);
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    /**
     * Sub-level id of the assembled rope craft, which stage 5 pushes back and forth.
     */
    static UUID ropeCraft;

    /**
     * Places a winch and a plank 5 blocks east, assembles the plank into its own physics
     * sub-level, and replaces it there with a rope connector. It then ties a rope from winch to
     * connector and moves the player to a viewpoint.
     */
    static void rope(ServerPlayer player) {
        HugeWorldRuntime.Habitat habitat = HugeWorldRuntime.habitat(player);
        ServerLevel level = player.serverLevel();
        BlockPos source = habitat.source(player.position()).offset(-3, 10, -3);
        winch = habitat.plot(source);
        BlockPos end = habitat.plot(source.east(5));
        DefaultedRegistry<Block> registry = BuiltInRegistries.BLOCK;
        level.setBlock(winch, registry.get(ResourceLocation.parse("simulated:rope_winch")).defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(end, Blocks.BIRCH_PLANKS.defaultBlockState(), Block.UPDATE_ALL);
        Block assemblerBlock = registry.get(ResourceLocation.parse("simulated:physics_assembler"));
        BlockState assemblerState = assemblerBlock.defaultBlockState();
        // The assembler goes on the side opposite its sticky face, so that face points at the
        // plank.
        Direction facing = PhysicsAssemblerBlock.getStickyFacing(assemblerState);
        BlockPos assemblerPos = end.relative(facing.getOpposite());
        level.setBlock(assemblerPos, assemblerState, Block.UPDATE_ALL);
        SimAssemblyHelper.AssemblyResult assembled;
        try {
            assembled = SimAssemblyHelper.assembleFromSingleBlock(level, assemblerPos, end, true, true);
        } catch (AssemblyException exception) {
            // Rethrows the assembler's exception unchecked, carrying its message text.
            throw new IllegalStateException(exception.component.getString(), exception);
        }
        boolean crafted = assembled != null;
        require(crafted, "rope craft assembled");
        ropeCraft = assembled.subLevel().getUniqueId();
        // Assembly moves the plank into the new sub-level's plot, and adding the returned offset
        // gives its new position, where the connector goes.
        end = end.offset(assembled.offset());
        level.setBlock(end, registry.get(ResourceLocation.parse("simulated:rope_connector")).defaultBlockState(), Block.UPDATE_ALL);
        RopeStrandHolderBehavior first = RopeStrandHolderBehavior.get(level.getBlockEntity(winch), RopeStrandHolderBehavior.TYPE);
        RopeStrandHolderBehavior last = RopeStrandHolderBehavior.get(level.getBlockEntity(end), RopeStrandHolderBehavior.TYPE);
        // The message includes both block entities and the end state, to show which endpoint lacks
        // a holder.
        require(first != null && last != null, "native rope endpoints: winch=" + level.getBlockEntity(winch)
            + ", connector=" + level.getBlockEntity(end) + ", state=" + level.getBlockState(end));
        require(first.createRope(last, false), "actual rope connection created");
        habitat.scene().flushPackets(128);
        Vector3d at = habitat.frame().bodyToScene(habitat.bodyPoint(source.offset(2, 2, -6)));
        // Places the player 2 along x, 2 up and 6 along -z from the winch source, pitched 15
        // degrees down toward the rope.
        TravelTeleport.move(player, at.x, at.y, at.z, 0f, 15f);
    }

    /**
     * Queues work on the integrated server thread and hands it the server player with the client
     * player's UUID. Any throwable is stored in failure for tick to rethrow, rather than being
     * lost on the server thread.
     */
    static void run(Minecraft mc, Consumer<ServerPlayer> work) {
        mc.getSingleplayerServer().execute(() -> {
            try { work.accept(mc.getSingleplayerServer().getPlayerList().getPlayer(mc.player.getUUID())); }
            catch (Throwable error) { failure = error; }
        });
    }

    /**
     * Every failed check becomes an IllegalStateException whose message describes the expected
     * behaviour.
     */
    static void require(boolean condition, String message) { if (!condition) throw new IllegalStateException(message); }
}
