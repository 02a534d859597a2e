/*
 * Drives an End-layer validation as a client-tick state machine: each call to tick advances a
 * counter, and once a stage's wait and readiness conditions hold it moves to the next stage and
 * queues server-side work through server. Server actions set ready when they finish or when a
 * portal arrival callback fires, and later client stages wait on that flag. Any exception thrown
 * on the server thread is stored in failure and rethrown by the next client tick. The stage order
 * is 0, 1, 2, 22, 21, 20, 3, 32, 31, 33, 331, 332, 34, 4, and tick returns true only after the
 * final routing check passes.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.universe.TravelTeleport;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.world.huge.CoreNetwork;
import com.obrolio.stellarascent.world.huge.CubeSurface;
import com.obrolio.stellarascent.world.huge.EndArena;
import com.obrolio.stellarascent.world.huge.HugeBody;
import com.obrolio.stellarascent.world.huge.HugeEcology;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.huge.InteriorLayers;
import com.obrolio.stellarascent.world.huge.WorldScale;
import com.obrolio.stellarascent.world.portal.LayerPortals;

import gravitychanger.api.GravityChangerAPI;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

// Local validation fixture: checks the streamed vanilla End terrain, the arena dragon and crystals,
// dragon defeat, the fountain's core gateway and End portal routing.
final class EndTerrainValidation {
    /**
     * Current step of the sequence; values are labels, not an ordered count, so 22, 21 and 20 run
     * before 3.
     */
    private static int stage;
    /**
     * Client ticks counted since the last stage change; each transition resets it, so every wait
     * and the 1800-tick timeout apply per stage.
     */
    private static int ticks;
    /**
     * Written on the server thread inside server and read on the client thread, hence volatile.
     */
    private static volatile Throwable failure;
    /**
     * Set by server actions or portal-arrival callbacks; most stages clear it when they start so
     * the next stage waits for fresh server work.
     */
    private static volatile boolean ready;
    /**
     * Player Y when survival mode is restored at stage 20, compared at stage 3 to prove the player
     * fell.
     */
    private static double fallStart;
    /**
     * The server-side dragon captured at stage 2 and refreshed at stages 22 and 3; the UUID
     * comparison at stage 3 depends on it.
     */
    private static net.minecraft.world.entity.boss.enderdragon.EnderDragon trackedDragon;
    private static Vec3 dragonStart;
    private static int dragonTick;
    /**
     * Game time recorded on the server, used for the dragon-ticking check and for the post-death
     * wait that stage 32 checks on the client thread.
     */
    private static long serverTick;
    private static List<Entity> stableCrystals = List.of();

    /**
     * Returns true once every stage has passed, false while the run is still going, and throws on
     * a recorded or client-side failure.
     */
    static boolean tick(Minecraft mc) {
        // Rethrows a failure captured on the server thread so the client-side caller sees it, with
        // the original as cause.
        if (failure != null) throw new IllegalStateException("End terrain validation", failure);
        // Returns before incrementing ticks, so time spent without a player, outside the local
        // huge world or while entering does not count toward any stage wait or the timeout.
        if (mc.player == null || !ClientHugeWorld.local() || ClientUniverse.entering()) return false;
        mc.options.pauseOnLostFocus = false; // keep ticking and taking screenshots while unfocused
        ticks++;

        // Warm-up of 100 counted ticks before the first server request.
        if (stage == 0 && ticks > 100) {
            stage = 1; ticks = 0;
            server(mc, p -> {
                var h = HugeWorldRuntime.habitat(p);
                int planet = h.planet();
                var surface = HugeBody.terrain(UniverseRegistry.entry(planet).spec(), WorldScale.HUGE).surface(planet);
                // Arrival point on the top cube face, built from the surface half-extent plus the
                // End layer base plus 100.
                var point = CubeSurface.Face.TOP.toBody(.5, surface.halfExtent() + InteriorLayers.END_BASE + 100L, .5);
                p.setGameMode(GameType.CREATIVE);
                p.getAbilities().flying = true;
                p.onUpdateAbilities();
                // Arrival completes asynchronously, and its callback sets ready for stage 1.
                HugeWorldRuntime.portalArrival(p, planet, point, n -> ready = true);
            });
        }
        // Waits for the arrival callback, for the client frame patch to report the End, and for
        // 180 more ticks so terrain can stream in.
        if (stage == 1 && ready && ClientHugeWorld.frame(1).patch().end() && ticks > 180) {
            stage = 2; ticks = 0;
            server(mc, p -> {
                var h = HugeWorldRuntime.habitat(p);
                p.getAbilities().flying = true;
                p.onUpdateAbilities();
                // Keeps the current position and only changes the facing.
                TravelTeleport.move(p, p.getX(), p.getY(), p.getZ(), 135, 30);
                // Looks up the per-planet source dimension whose key embeds the planet id in
                // hexadecimal; streamed blocks are compared against this level.
                var key = net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.DIMENSION,
                        net.minecraft.resources.ResourceLocation.parse("stellarascent:huge_source/v1/"
                                + Integer.toHexString(h.planet()) + "/top/end"));
                var source = p.server.getLevel(key);
                require(source != null, "vanilla End generator is loaded");
                // Only logs each spike's centre block as streamed and as generated; nothing here
                // fails the run.
                for (var spike : net.minecraft.world.level.levelgen.feature.SpikeFeature
                        .getSpikesForLevel(source)) {
                    var at = new net.minecraft.core.BlockPos(spike.getCenterX(), spike.getHeight(),
                            spike.getCenterZ());
                    StellarAscent.LOGGER.info("CRYSTAL PILLAR: pos={} loaded={} block={} original={}",
                            at, h.loaded(at), p.serverLevel().getBlockState(h.plot(at)),
                            source.getBlockState(at));
                }
                int checked = 0, stone = 0, chorus = 0;
                for (var page : h.scene().pages()) {
                    // Limits sampling to End pages whose u and v lie in -1..1, a 3x3 grid of
                    // chunks around the origin.
                    if (!InteriorLayers.endPage(page) || Math.abs(page.u()) > 1 || Math.abs(page.v()) > 1) continue;
                    var chunk = source.getChunk((int) page.u(), (int) page.v());
                    // Samples columns at x and z offsets 1, 5, 9 and 13 over 16 heights, i.e.
                    // 4*4*16 = 256 blocks per page, at most 2304 across nine pages.
                    for (int x = 1; x < 16; x += 4) for (int z = 1; z < 16; z += 4) for (int y = 0; y < 16; y++) {
                        // Source Y is the page's height in 16-block sections minus the End base,
                        // plus the offset inside the section.
                        var pos = new net.minecraft.core.BlockPos((int) page.minU() + x,
                                (int) (page.height() * 16L - InteriorLayers.END_BASE) + y, (int) page.minV() + z);
                        // The central podium column replaces source terrain here, so it is not compared.
                        if (Math.abs(pos.getX()) <= 4 && Math.abs(pos.getZ()) <= 4 && pos.getY() >= 48 && pos.getY() <= 105) continue;
                        var expected = chunk.getBlockState(pos);
                        var actual = p.serverLevel().getBlockState(h.plot(pos));
                        // One mismatch aborts the whole stage, and the message reports both block
                        // states.
                        require(actual.equals(expected), "streamed End block must match vanilla source at "
                                + pos + ": " + expected + " / " + actual);
                        checked++;
                        if (actual.is(Blocks.END_STONE)) stone++;
                        if (actual.is(Blocks.CHORUS_PLANT) || actual.is(Blocks.CHORUS_FLOWER)) chorus++;
                    }
                }
                // With 256 samples per page, more than 1000 checks needs at least four fully
                // sampled pages; end stone above 100 rules out an all-air match.
                require(checked > 1000 && stone > 100, "real vanilla End terrain is present: checked="
                        + checked + ", stone=" + stone);
                StellarAscent.LOGGER.info("VANILLA END PASSED: {} block states exactly match source, {} end stone, {} chorus",
                        checked, stone, chorus);
                require(HugeEcology.residents(h).stream().anyMatch(m -> m instanceof net.minecraft.world.entity.boss
                        .enderdragon.EnderDragon && m.isAlive()), "this planet's central End island has its dragon");
            });
        }
        // The client-side checks run after 500 ticks so the dragon and crystal entities have time
        // to reach the client.
        if (stage == 2 && ticks > 500) {
            var dragons = new ArrayList<Entity>();
            var crystals = new ArrayList<Entity>();
            for (var entity : mc.level.entitiesForRendering()) {
                if (entity instanceof net.minecraft.world.entity.boss.enderdragon.EnderDragon) dragons.add(entity);
                if (entity instanceof net.minecraft.world.entity.boss.enderdragon.EndCrystal) crystals.add(entity);
            }
            StellarAscent.LOGGER.info("END CLIENT ENTITIES: dragons={} crystals={}", dragons, crystals);
            net.minecraft.client.Screenshot.grab(mc.gameDirectory, "dev90-end-entities.png",
                    mc.getMainRenderTarget(), component -> {});
            // A squared distance under 256*256 means within 256 blocks of the player.
            require(dragons.size() == 1, "exactly one dragon reaches the client: " + dragons.size());
            require(dragons.stream().anyMatch(d -> d.distanceToSqr(mc.player) < 256 * 256),
                    "dragon is visible in the arena's client coordinate frame");
            // Copies the ten crystals seen now; stage 20 recounts crystals after the view moves.
            require(crystals.size() == 10, "all ten vanilla pillar crystals are present on client: "
                    + crystals.size());
            stableCrystals = List.copyOf(crystals);
            TerrainBackdrop.validate();
            require(EndIslandLod.visibleTiles() > 20, "distant vanilla island meshes are ready");
            net.minecraft.client.Screenshot.grab(mc.gameDirectory, "dev90-vanilla-end-horizon.png",
                    mc.getMainRenderTarget(), component -> {});
            StellarAscent.LOGGER.info("END HORIZON PASSED: {} background tiles, {} vanilla city silhouettes at 4096-block reach",
                    EndIslandLod.visibleTiles(), EndStructureLod.count());
            require(EndStructureLod.count() > 0, "actual vanilla structures reach the horizon renderer");
                // Recording the dragon and moving to the island edge must happen while the dragon
                // is still alive and before any crystal is killed.
                stage = 22; ticks = 0; ready = false; // check the dragon from the island edge before the crystal and dragon are destroyed
                server(mc, p -> {
                    var h = HugeWorldRuntime.habitat(p);
                    var dragonsHere = HugeEcology.residents(h).stream()
                            .filter(d -> d instanceof net.minecraft.world.entity.boss.enderdragon.EnderDragon).toList();
                    require(dragonsHere.size() == 1, "one authoritative arena dragon");
                    trackedDragon = (net.minecraft.world.entity.boss.enderdragon.EnderDragon) dragonsHere.getFirst();
                    require(p.serverLevel().getBlockState(h.plot(new net.minecraft.core.BlockPos(0,
                            EndArena.podiumY(p.serverLevel(), h) + 3, 0))).is(Blocks.BEDROCK), "central vanilla perch exists");
                    require(trackedDragon.getDragonFight() != null, "arena fight and boss health controller attached");
                    // Moves the player to body point 240, 100, 0; ready is set only on arrival.
                    HugeWorldRuntime.portalArrival(p, h.planet(), h.bodyPoint(new net.minecraft.core.BlockPos(240, 100, 0)), n -> ready = true);
                });
        }
        // Waits 180 ticks after arriving at the edge so the dragon is resolved in its settled
        // state before the baseline is taken.
        if (stage == 22 && ready && ticks > 180) {
            stage = 21; ticks = 0; ready = false;
            server(mc, p -> {
                var h = HugeWorldRuntime.habitat(p);
                trackedDragon = (net.minecraft.world.entity.boss.enderdragon.EnderDragon) HugeEcology.residents(h)
                        .stream().filter(d -> d instanceof net.minecraft.world.entity.boss.enderdragon.EnderDragon)
                        .findFirst().orElseThrow();
                // Baseline position, dragon tick count and server game time, all taken together on
                // the server thread so stage 21 can compare them.
                dragonStart = trackedDragon.position();
                dragonTick = trackedDragon.tickCount;
                serverTick = p.serverLevel().getGameTime();
                ready = true;
            });
        }
        // Roughly 120 client ticks later, the movement and ticking comparisons have at least 60
        // server ticks to work with.
        if (stage == 21 && ready && ticks > 120) {
            stage = 20; ticks = 0; ready = false;
            server(mc, p -> {
                // Converts the player's position back to source coordinates and expects X within 8
                // blocks of 240.
                require(Math.abs(HugeWorldRuntime.habitat(p).source(p.position()).getX() - 240) < 8, "fixture reached island edge");
                require(!trackedDragon.isRemoved(), "dragon remains resident from island edge");
                long elapsed = p.serverLevel().getGameTime() - serverTick;
                // Dragon ticks must track server ticks to within 2; for example, 120 elapsed and
                // 119 dragon ticks pass, while 240 dragon ticks would fail.
                require(elapsed >= 60 && Math.abs(trackedDragon.tickCount - dragonTick - elapsed) <= 2,
                        "dragon ticks exactly once per server tick from island edge: dragon="
                                + (trackedDragon.tickCount - dragonTick) + " server=" + elapsed);
                // Squared distance above 4 means the dragon moved more than 2 blocks.
                require(trackedDragon.distanceToSqr(dragonStart) > 4, "dragon flies while viewed from island edge");
                var h = HugeWorldRuntime.habitat(p); var centre = EndArena.centre(h);
                require(trackedDragon.distanceToSqr(Vec3.atCenterOf(centre)) < 180 * 180, "dragon paths stay near its local island");
                // Returns the player to body point 0, 100, 0 over the arena; arrival sets ready
                // for stage 20.
                HugeWorldRuntime.portalArrival(p, h.planet(), h.bodyPoint(new net.minecraft.core.BlockPos(0, 100, 0)),
                        n -> ready = true);
                StellarAscent.LOGGER.info("DRAGON ARENA PASSED: one boss, central perch, distant ticking={} movement={}",
                        trackedDragon.tickCount - dragonTick, trackedDragon.position().distanceTo(dragonStart));
            });
        }
        // Runs every tick once 180 ticks have passed after the return, re-aiming the camera before
        // the screenshot.
        if (stage == 20 && ready && ticks > 180) {
            // After the rebase, exactly ten crystals must be within 256 blocks of the player on
            // the client.
            require(java.util.stream.StreamSupport.stream(mc.level.entitiesForRendering().spliterator(), false)
                    .filter(e -> e instanceof net.minecraft.world.entity.boss.enderdragon.EndCrystal && e.distanceToSqr(mc.player) < 256 * 256)
                    .count() == 10, "all ten crystals are tracked after island window rebase");
            for (var entity : mc.level.entitiesForRendering()) {
                if (!(entity instanceof net.minecraft.world.entity.boss.enderdragon.EnderDragon)
                        || !(entity.distanceToSqr(mc.player) < 256 * 256)) continue;
                // Aims 2 blocks above the dragon's position from the eye. Yaw is -atan2(dx, dz),
                // so a target at +z gives 0° and one at +x gives -90°. Pitch is negative when the
                // target is above the eye.
                var delta = entity.position().add(0, 2, 0).subtract(mc.player.getEyePosition());
                float yaw = (float) Math.toDegrees(-Math.atan2(delta.x, delta.z));
                float pitch = (float) Math.toDegrees(-Math.atan2(delta.y, Math.hypot(delta.x, delta.z)));
                mc.player.setYRot(yaw); mc.player.yRotO = yaw;
                mc.player.setXRot(pitch); mc.player.xRotO = pitch; break;
            }
            // Already true on the first pass, since this block runs only after 180 ticks, so the
            // screenshot follows the same-tick aim.
            if (ticks > 60) {
                net.minecraft.client.Screenshot.grab(mc.gameDirectory, "dev90-end-dragon.png",
                        mc.getMainRenderTarget(), component -> {});
                stage = 3; ticks = 0; ready = false;
            server(mc, p -> {
                // Gravity requires true survival physics; the temporary creative flight has done its work.
                p.setGameMode(GameType.SURVIVAL); p.getAbilities().flying = false; p.onUpdateAbilities();
                fallStart = p.getY();
                // Kills only the first crystal found within 256 blocks of the player.
                for (var entity : p.serverLevel().getAllEntities()) if (entity instanceof net.minecraft.world.entity.boss
                        .enderdragon.EndCrystal && entity.distanceToSqr(p) < 256 * 256) { entity.kill(); break; }
                ready = true;
            });
            }
        }
        // Allows 60 ticks for the survival player to fall and for the crystal removal to settle.
        if (stage == 3 && ready && ticks > 60) {
                stage = 32; ticks = 0; ready = false;
                server(mc, p -> {
                    require(!p.isNoGravity() && GravityChangerAPI.getBaseGravityStrength(p) > 0,
                            "End layer has live gravity");
                    // The player must be more than 2 blocks below the height recorded when
                    // survival mode was restored.
                    require(p.getY() < fallStart - 2, "survival player falls onto the End island");
                    int crystals = 0;
                    for (var entity : p.serverLevel().getAllEntities()) if (entity instanceof net.minecraft.world.entity
                            .boss.enderdragon.EndCrystal && entity.distanceToSqr(p) < 256 * 256) crystals++;
                    // Nine of the ten crystals remain after one was killed.
                    require(crystals == 9, "destroyed arena crystal stays destroyed");
                    StellarAscent.LOGGER.info("END GRAVITY AND CRYSTAL DESTRUCTION PASSED: fall={} crystals={}",
                            fallStart - p.getY(), crystals);
                    p.setGameMode(GameType.CREATIVE); p.getAbilities().flying = true; p.onUpdateAbilities();
                var h = HugeWorldRuntime.habitat(p);
                var resident = (net.minecraft.world.entity.boss.enderdragon.EnderDragon) HugeEcology.residents(h)
                        .stream().filter(d -> d instanceof net.minecraft.world.entity.boss.enderdragon.EnderDragon)
                        .findFirst().orElseThrow();
                // The resident dragon must have the same UUID as the one captured earlier, proving
                // the window change kept the same entity.
                require(resident.getUUID().equals(trackedDragon.getUUID()), "dragon identity survives leaving and returning to its window");
                trackedDragon = resident;
                // Body point 0, -32, 0 converted to scene coordinates; the player faces straight
                // down.
                var eye = h.frame().bodyToScene(h.bodyPoint(new net.minecraft.core.BlockPos(0, -32, 0)));
                TravelTeleport.move(p, eye.x, eye.y, eye.z, 0, 90);
                    // Zero health starts the dragon's death sequence; serverTick marks when it
                    // began.
                    trackedDragon.setHealth(0);
                    serverTick = p.serverLevel().getGameTime(); ready = true;
                });
        }
        // Waits 240 client ticks and more than 220 game ticks on the overworld clock after the
        // kill, leaving time for the death animation and egg placement.
        if (stage == 32 && ready && ticks > 240 && mc.getSingleplayerServer().overworld().getGameTime()
                - serverTick > 220) {
            stage = 31; ticks = 0; ready = false;
            server(mc, p -> {
                var h = HugeWorldRuntime.habitat(p);
                // The egg is expected four blocks above the podium height, one block above the
                // bedrock perch checked earlier.
                require(p.serverLevel().getBlockState(h.plot(new net.minecraft.core.BlockPos(0,
                        EndArena.podiumY(p.serverLevel(), h) + 4, 0))).is(Blocks.DRAGON_EGG),
                        "first dragon death creates egg on fountain: deathTicks=" + trackedDragon.dragonDeathTime
                                + " removed=" + trackedDragon.isRemoved());
                require(HugeEcology.residents(h).stream().noneMatch(d -> d instanceof net.minecraft.world.entity.boss
                        .enderdragon.EnderDragon && d.isAlive()), "defeated dragon is not immediately respawned");
                // Viewpoint six blocks above the podium height and six along X, facing yaw 90 and
                // pitch 50 toward the fountain.
                var view = h.frame().bodyToScene(h.bodyPoint(new net.minecraft.core.BlockPos(6,
                        EndArena.podiumY(p.serverLevel(), h) + 6, 0)));
                TravelTeleport.move(p, view.x, view.y, view.z, 90, 50);
                StellarAscent.LOGGER.info("DRAGON DEFEAT PASSED: egg, fountain and persistent defeated state");
                ready = true;
            });
        }
        // Reapplies the same facing on the client exactly once at tick 60; it is skipped if ready
        // is not yet set at that tick.
        if (stage == 31 && ready && ticks == 60) {
            mc.player.setYRot(90); mc.player.yRotO = 90; mc.player.setXRot(50); mc.player.xRotO = 50;
        }
        if (stage == 31 && ready && ticks > 140) {
            // The core-view check runs only when Immersive Portals is loaded; without it, the
            // stage goes straight to the screenshot and the walk-in.
            if (net.neoforged.fml.ModList.get().isLoaded("immersive_portals")) {
                var portal = java.util.stream.StreamSupport.stream(mc.level.entitiesForRendering().spliterator(), false)
                        .filter(entity -> com.obrolio.stellarascent.world.portal.ImmersivePortalAccess.isPortal(entity)
                                && entity.distanceToSqr(mc.player) < 32 * 32).findFirst()
                        .orElseThrow(() -> new IllegalStateException("fountain has no live immersive core view"));
                var destination = com.obrolio.stellarascent.world.portal.ImmersivePortalAccess.vector(portal, "getDestPos");
                boolean floor = false;
                for (var body : dev.ryanhcode.sable.api.sublevel.SubLevelContainer.getContainer(mc.level).getAllSubLevels()) {
                    var packet = ClientHugeWorld.knownFrame(body.getUniqueId());
                    // Skips unknown sub-levels and those whose frame origin is at or above the End
                    // base minus 256, so only core-side bodies are inspected.
                    if (packet == null || packet.patch().originHeight() >= InteriorLayers.END_BASE - 256) continue;
                    // Converts the portal destination into the sub-level's local space and checks
                    // 3 below and 4 back for end-stone bricks; any single match counts.
                    var marker = net.minecraft.core.BlockPos.containing(body.logicalPose().transformPositionInverse(destination))
                            .offset(0, -3, -4);
                    floor |= mc.level.getBlockState(marker).is(Blocks.END_STONE_BRICKS);
                }
                require(floor, "core landing floor is present on the client before entering its portal");
                StellarAscent.LOGGER.info("CORE VIEW STREAMING PASSED: remote landing geometry retained before entry");
            }
            net.minecraft.client.Screenshot.grab(mc.gameDirectory, "dev96-fountain-core-view.png",
                    mc.getMainRenderTarget(), component -> {});
            stage = 33; ticks = 0; ready = false;
            server(mc, p -> {
                var h = HugeWorldRuntime.habitat(p);
                var at = h.frame().bodyToScene(h.bodyPoint(new net.minecraft.core.BlockPos(2,
                        EndArena.podiumY(p.serverLevel(), h) + 1, 0)));
                // Survival with zero velocity lets the player fall onto the fountain, two blocks
                // off-centre above the podium, and into its portal.
                p.setGameMode(GameType.SURVIVAL); p.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
                TravelTeleport.move(p, at.x, at.y, at.z, 0, 90); ready = true;
            });
        }
        // Passes only once the player's body position is within 16 blocks of the planet's core
        // landing point.
        if (stage == 33 && ready && ticks > 180
                && ClientHugeWorld.frame(1).sceneToBody(ClientHugeWorld.vector(mc.player.position()))
                        .distance(CoreNetwork.landing(ClientHugeWorld.active().planet())) < 16) {
            StellarAscent.LOGGER.info("DRAGON FOUNTAIN EXIT PASSED: actual spherical core at radius {}",
                    CoreNetwork.radius(ClientHugeWorld.active().planet()));
            net.minecraft.client.Screenshot.grab(mc.gameDirectory, "dev96-core-station.png",
                    mc.getMainRenderTarget(), component -> {});
            stage = 331; ticks = 0; ready = false;
            server(mc, p -> {
                var h = HugeWorldRuntime.habitat(p);
                var at = h.frame().bodyToScene(CoreNetwork.landing(h.planet()));
                var source = h.source(new Vec3(at.x, at.y, at.z));
                p.setGameMode(GameType.CREATIVE); p.getAbilities().flying = true; p.onUpdateAbilities();
                // Touches the core gateway five blocks along X from the landing; stage 331 expects
                // this to open the travel screen.
                CoreNetwork.touch(p, h.plot(source.offset(5, 0, 0)), false); ready = true;
            });
        }
        if (stage == 331 && ready && ticks > 60) {
            // The gateway must have opened CoreTravelScreen within 60 ticks; the screen is closed
            // after the screenshot.
            require(mc.screen instanceof CoreTravelScreen, "core gateway opens its real destination screen");
            net.minecraft.client.Screenshot.grab(mc.gameDirectory, "dev96-core-destinations.png",
                    mc.getMainRenderTarget(), component -> {});
            mc.setScreen(null);
            stage = 332; ticks = 0;
        }
        // Delegates to the core-links validation until it reports done; ticks keeps counting, so
        // that work must finish within this stage's timeout.
        if (stage == 332 && CoreLinksValidation.tick(mc)) { stage = 34; ticks = 0; ready = true; }
        // Waits until the client is back on an End patch whose origin is at or above the End base
        // minus 256.
        if (stage == 34 && ready && ClientHugeWorld.frame(1).patch().end()
                && ClientHugeWorld.frame(1).patch().originHeight() >= InteriorLayers.END_BASE - 256 && ticks > 180) {
            ready = false; stage = 4; ticks = 0;
            server(mc, p -> {
                var h = HugeWorldRuntime.habitat(p);
                require(HugeEcology.residents(h).stream().noneMatch(d -> d instanceof net.minecraft.world.entity.boss
                        .enderdragon.EnderDragon && d.isAlive()),
                        "defeated dragon stays defeated after unloading and returning");
                // Travel target is body point 24, 70, 0, passed in a tag with the planet, an End
                // flag and body coordinates.
                var pos = h.bodyPoint(new net.minecraft.core.BlockPos(24, 70, 0));
                var t = new net.minecraft.nbt.CompoundTag();
                t.putInt("Planet", h.planet());
                t.putBoolean("End", true); t.putDouble("X", pos.x); t.putDouble("Y", pos.y); t.putDouble("Z", pos.z);
                LayerPortals.travel(p, t); ready = true;
            });
        }
        // The run ends once the client frame's patch reports inverted after at least 160 ticks.
        if (stage == 4 && ready && ticks > 160 && ClientHugeWorld.frame(1).patch().inverted()) {
            StellarAscent.LOGGER.info("END PORTAL ROUTING PASSED: ordinary End portal exits in the Nether above");
            return true;
        }
        // Any single stage that reaches 1800 counted ticks fails the run and reports its stage
        // label.
        require(ticks < 1800, "End validation timed out at stage " + stage);
        return false;
    }

    /**
     * Queues the action on the integrated server thread and resolves the ServerPlayer by the
     * client player's UUID when the action runs; any throwable is stored for the next client tick
     * to rethrow.
     */
    private static void server(Minecraft mc, java.util.function.Consumer<ServerPlayer> action) {
        mc.getSingleplayerServer().execute(() -> {
            try {
                action.accept(mc.getSingleplayerServer().getPlayerList().getPlayer(mc.player.getUUID()));
            } catch (Throwable t) {
                failure = t;
            }
        });
    }

    /**
     * Throws IllegalStateException with the message; on the server thread server catches it, on
     * the client it propagates out of tick.
     */
    private static void require(boolean value, String message) {
        if (!value) throw new IllegalStateException(message);
    }
}
