/*
 * Runs a client-tick state machine that checks layer portals end to end in a singleplayer world.
 * It builds a surface portal frame, optionally waits for live previews, and enters the portal into
 * an inner Nether habitat. It then checks the return portal by counting red pixels seen through
 * it, goes back to the surface, builds a small sublevel craft carrying a portal, moves the craft,
 * and checks that the exit follows it. tick advances through the static stage and ticks fields
 * once per client tick and returns true when the chosen variant has passed. Server-side steps are
 * posted through run; their errors land in failure and are rethrown by the next tick. System
 * properties select the moon, ignition-only and portal-detail variants.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.universe.UniverseCatalog;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.world.ModBlocks;
import com.obrolio.stellarascent.world.WirelessCameraBlockEntity;
import com.obrolio.stellarascent.world.huge.CubeSurface;
import com.obrolio.stellarascent.world.huge.HugeBody;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.huge.InteriorLayers;
import com.obrolio.stellarascent.world.huge.PageKey;
import com.obrolio.stellarascent.world.huge.WorldScale;
import com.obrolio.stellarascent.world.portal.ImmersivePortalAccess;
import com.obrolio.stellarascent.world.portal.LayerDestination;
import com.obrolio.stellarascent.world.portal.LayerPortalBlock;
import com.obrolio.stellarascent.world.portal.LayerPortals;
import com.mojang.blaze3d.platform.NativeImage;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.ticket.SubLevelLoadingTicketType;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import gravitychanger.api.GravityChangerAPI;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Unit;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

import org.joml.Quaterniond;
import org.joml.Vector3d;

final class InteriorValidation {
    /**
     * stage is the state-machine position: -1 while the moon arrival is pending, 0 to 8 for the
     * main sequence, and 9 for the preview wait. ticks counts client ticks since the last reset,
     * and every transition resets it.
     */
    static int stage, ticks;
    /**
     * Advanced only while stage 9 is ready, because of short-circuit evaluation, and never reset;
     * 100 such ticks must pass before the first entry.
     */
    static int previewTicks;
    /**
     * Written on the server thread inside run or a future callback and read on the client thread,
     * hence volatile.
     */
    static volatile Throwable failure;
    /**
     * Set by server-side actions to tell the client thread that a stage's server work or preview
     * check has completed.
     */
    static volatile boolean ready;
    /**
     * Body-space point of the original surface frame; stage 5 requires the returning player to
     * land within 8 blocks of it.
     */
    static Vector3d home;
    static int planet;
    static long start;
    /**
     * Both are feet positions in habitat source coordinates, one block in front (-z) of the portal
     * block at offset z+1.
     */
    static BlockPos originalFrame, innerFrame;
    /**
     * Sublevel created by ship; craftPortal is a position in the craft's own plot and must be
     * mapped through craft.logicalPose() to get a world position.
     */
    static ServerSubLevel craft;
    static BlockPos craftPortal;
    /**
     * Set once a matching frame has been built at a preview's destination, so that branch runs at
     * most once.
     */
    static boolean legacyAperture;
    static boolean moonPrepared;

    /**
     * Returns true only when the selected variant has fully passed and false while it is still
     * running. Failures surface as IllegalStateException, either from a stored server error or
     * from the 800-tick timeout.
     */
    static boolean tick(Minecraft mc) {
        if (failure != null)
            throw new IllegalStateException("Interior validation", failure);
        // Ticks are not counted while there is no player, the huge world is not local, or a
        // universe transition is under way, so such waits never trip the timeout.
        if (mc.player == null || !ClientHugeWorld.local() || ClientUniverse.entering())
            return false;
        // Keeps the integrated server running if the window loses focus, which would otherwise
        // pause the game and stall the stages.
        mc.options.pauseOnLostFocus = false;
        ticks++;
        // Moon variant: stage -1 parks the machine so no other branch fires until the arrival
        // callback sets stage 0 and ticks to 120, which makes the stage-0 branch fire 120 ticks
        // later instead of 240.
        if (stage == 0 && ticks > 100 && Boolean.getBoolean("stellarascent.hugeClientMoonPortal") && !moonPrepared) {
            stage = -1;
            ticks = 0;
            run(mc, p -> {
                                // Picks the first registered moon whose HUGE-scale terrain half
                                // extent is below 320. orElseThrow is caught by run and stored as
                                // failure.
                                int moon = UniverseRegistry.entries().stream()
                                        .filter(e -> e.spec()
                                                .kind() == UniverseCatalog.Kind.MOON && HugeBody
                                                        .terrain(e.spec(), WorldScale.HUGE).halfExtent() < 320L)
                                        .mapToInt(e -> e.planet()).findFirst().orElseThrow();
                // portalSite completes asynchronously, so the arrival is posted back onto the
                // server thread. exceptionally records an asynchronous error so the next tick
                // rethrows it.
                HugeWorldRuntime.portalSite(p, moon, CubeSurface.Face.TOP, 0L, 0L, false)
                        .thenAccept(point -> p.server.execute(() -> HugeWorldRuntime.portalArrival(p, moon, point,
                        h -> { moonPrepared = true; stage = 0; ticks = 120; }))).exceptionally(error -> {
                            failure = error;
                            return null;
                        });
            });
        }
        // Main entry: builds the surface fixture once the world has had 240 ticks to settle.
        if (stage == 0 && ticks > 240) {
            stage = 1;
            ticks = 0;
            run(mc, p -> {
                                // getChunkAt loads the chunk before the block is set. Flag 2 sends
                                // the change to clients without neighbour updates.
                                BlockPos cameraPos = new BlockPos(0, 300, 0);
                        p.serverLevel().getChunkAt(cameraPos);
                                p.serverLevel().setBlock(cameraPos,
                                                ModBlocks.WIRELESS_CAMERA.get().defaultBlockState(), 2);
                                WirelessCameraBlockEntity camera = (WirelessCameraBlockEntity) p.serverLevel()
                                        .getBlockEntity(cameraPos);
                // onLoad is called by hand on the fresh block entity. The camera sits in the
                // ordinary level, so Sable must report no containing sublevel for it.
                camera.onLoad();
                                require(Sable.HELPER.getContaining(camera) == null,
                                                "ordinary camera has no native owner");
                                p.setGameMode(GameType.CREATIVE);
                                HugeWorldRuntime.Habitat h = HugeWorldRuntime.habitat(p);
                                planet = h.planet();
                // The frame sits two blocks above the player's source block; home stores the same
                // point in body space for the final return check.
                originalFrame = h.source(p.position()).above(2);
                                home = h.bodyPoint(originalFrame);
                                // Both opposite corners of the fixture box, offsets (-2,-1,-3) and
                                // (3,4,2), must already have resident pages before any edit.
                                require(
                                                h.loaded(originalFrame.offset(-2, -1, -3))
                                                                && h.loaded(originalFrame.offset(3, 4, 2)),
                                                "portal fixture pages already resident");
                                // After buildFrame, the row at height 3 in the portal plane (z+1,
                                // dx -1..2) becomes obsidian and the row at height 4 becomes air.
                                // This matches the height-3 aperture the preview check later
                                // requires.
                                h.scene().prepareArrival(() -> {
                    LayerPortals.buildFrame(p.serverLevel(), h, originalFrame);
                    for (int dx = -1; dx <= 2; dx++) {
                                                        p.serverLevel()
                                                                        .setBlock(h.plot(originalFrame.offset(dx, 4, 1)),
                                                                                        Blocks.AIR.defaultBlockState(), 2);
                                                        p.serverLevel()
                                                                        .setBlock(h.plot(originalFrame.offset(dx, 3, 1)),
                                                                                        Blocks.OBSIDIAN.defaultBlockState(), 2);
                    }
                });
                // Queued scene packets are flushed right after the edits, before the lit-portal
                // check and any teleport.
                h.scene().flushPackets(128);
                StellarAscent.LOGGER.info("PORTAL FIXTURE BUILT: source={} plot={} habitat={}", originalFrame,
                                                h.plot(originalFrame.offset(0, 0, 1)), h.id());
                                // Offset (0,0,1) is the portal block in front of the frame feet,
                                // the same convention enter and contact use.
                                require(p.serverLevel().getBlockState(h.plot(originalFrame.offset(0, 0, 1)))
                                                                .is(ModBlocks.LAYER_PORTAL.get()), "surface portal lit");
                                // With Immersive Portals loaded, the player hovers 5 blocks in
                                // front of the frame and stage 9 waits for previews. Otherwise the
                                // player enters at once and the machine stays in stage 1.
                                if (ModList.get().isLoaded("immersive_portals")) {
                                        // bodyPoint then bodyToScene turns a source block into
                                        // scene coordinates usable by teleport.
                                        Vector3d view = h
                                                        .frame().bodyToScene(h.bodyPoint(originalFrame.offset(0, 0, -5)));
                    p.connection.teleport(view.x, view.y, view.z, 0F, 0F);
                    p.getAbilities().flying = true;
                    p.onUpdateAbilities();
                    stage = 9;
                    ticks = 0;
                } else {
                    enter(p, h, originalFrame);
                    LayerPortals.contact(p, h.plot(originalFrame.offset(0, 0, 1)));
                    ready = true;
                }
            });
        }
        // Polls every 20 ticks on the server. The lambda returns early after building the extra
        // frame, leaving ready false for a later poll.
        if (stage == 9 && ticks % 20 == 0) run(mc, p -> {
                                HugeWorldRuntime.Habitat h = HugeWorldRuntime.habitat(p);
                                BlockState state = p.serverLevel().getBlockState(h.plot(originalFrame.offset(0, 0, 1)));
                                // Diagnostic log every 100 ticks: portal state, view entity count,
                                // player position and retained habitat count.
                                if (ticks % 100 == 0) {
                    int views = 0;
                    for (Entity entity : p.serverLevel().getAllEntities())
                        if (entity.getPersistentData().getBoolean("StellarLayerView"))
                            views++;
                                        StellarAscent.LOGGER.info("PORTAL WAIT: state={} views={} player={} home={} habitats={}",
                                                        state, views, p.position(), h.source(p.position()),
                                                        HugeWorldRuntime.retainedHabitats(p.serverLevel()).size());
                }
                                // Previews are counted only once the portal block reports
                                // LIVE_VIEW true.
                                if (state.is(ModBlocks.LAYER_PORTAL.get())
                                                && state.getValue(LayerPortalBlock.LIVE_VIEW)) {
                    int views = 0;
                    for (Entity entity : p.serverLevel().getAllEntities())
                        if (entity.getPersistentData().getBoolean("StellarLayerView"))
                            views++;
                                        // At least four view entities tagged StellarLayerView must
                                        // exist before the apertures are checked.
                                        if (views >= 4) {
                                                        // Runs only on the first success. It takes a nearby
                                                        // view within 128 blocks, reads its destination and
                                                        // builds a frame there in the first retained inner,
                                                        // non-end habitat.
                                                        if (!legacyAperture)
                            for (Entity portal : p.serverLevel().getAllEntities())
                                if (portal.getPersistentData().getBoolean("StellarLayerView")
                                                && portal.distanceToSqr(p) < 128.0 * 128.0) {
                                    // getDestPos is read reflectively through
                                    // ImmersivePortalAccess, since the portal type is not
                                    // referenced directly.
                                    Vec3 destination = ImmersivePortalAccess.vector(portal, "getDestPos");
                                    HugeWorldRuntime.Habitat remote = HugeWorldRuntime
                                                    .retainedHabitats(p.serverLevel())
                                                    .stream().filter(v -> v.inner() && !v.end()).findFirst().orElseThrow();
                                    ServerSubLevel nativeBody = remote.scene().body();
                                    // Build a matching frame at the view's destination inside the inner shell.
                                    Vec3 corner = nativeBody.logicalPose().transformPositionInverse(destination)
                                            .add(-0.5, -1, 0);
                                    // The destination is moved into craft-local space, shifted by
                                    // (-0.5,-1,0), mapped back and converted to source, then
                                    // stepped one block -z so the new frame's portal lands on the
                                    // destination.
                                    BlockPos feet = remote.source(nativeBody.logicalPose().transformPosition(corner))
                                                    .offset(0, 0, -1);
                                    remote.scene().prepareArrival(
                                        () -> LayerPortals.buildFrame(p.serverLevel(), remote, feet));
                                    remote.scene().flushPackets(128);
                                    legacyAperture = true;
                                    ready = false;
                                    return;
                                }
                                                // Every tagged view, including those of the added
                                                // frame, must report a height of 3 to match the
                                                // fixture aperture.
                                                for (Entity entity : p.serverLevel().getAllEntities())
                                                        if (entity.getPersistentData().getBoolean("StellarLayerView"))
                            require(ImmersivePortalAccess.number(entity, "getHeight") == 3,
                                                "both views match the handmade three-block aperture");
                                                StellarAscent.LOGGER.info(
                                                                "PORTAL PREVIEW PASSED: {} views ready before first entry; matching 3-block apertures, legacy exit={}",
                                                                views, legacyAperture);
                        ready = true;
                    }
                }
            });
                // Captures the waiting state once, 240 ticks into stage 9.
                if (stage == 9 && ticks == 240)
                        Screenshot.grab(mc.gameDirectory, "dev88-portal-wait.png", mc.getMainRenderTarget(), m -> { });
                // After ready, a further 100 ready ticks give the previews time to stay stable
                // before the first entry.
                if (stage == 9 && ready && ++previewTicks > 100) {
            // The ignition-only variant ends here, before any portal crossing.
            if (Boolean.getBoolean("stellarascent.hugeClientPortalIgnition")) {
                                StellarAscent.LOGGER.info(
                                                "PORTAL IGNITION REGRESSION PASSED: unowned camera present, lazy destination built, four live preview faces stable");
                return true;
            }
            // Capture the preview before entering the portal.
            Screenshot.grab(mc.gameDirectory, "dev88-portal-preview.png",
                    mc.getMainRenderTarget(), m -> { });
                        // Returns to stage 1 with a fresh tick count and enters the surface portal
                        // as in the direct path.
                        stage = 1;
                        ticks = 0;
                        run(mc, p -> {
                                HugeWorldRuntime.Habitat h = HugeWorldRuntime.habitat(p);
                                enter(p, h, originalFrame);
                                LayerPortals.contact(p, h.plot(originalFrame.offset(0, 0, 1)));
                        });
                }
                // Stage 1 ends when the client frame's patch is inverted, meaning the player is
                // inside, and at least 100 ticks have passed.
                if (stage == 1 && ready && ClientHugeWorld.frame(1F).patch().inverted() && ticks > 100) {
                        Screenshot.grab(mc.gameDirectory, "dev79-arrival.png", mc.getMainRenderTarget(), m -> { });
            stage = 2;
            ticks = 0;
            run(mc, p -> {
                                HugeWorldRuntime.Habitat h = HugeWorldRuntime.habitat(p);
                                require(h != null && h.inner(), "inner native frame");
                                                BlockPos feet = h.source(p.position());
                                                // Moon variant: the inner habitat must belong to the
                                                // body LayerDestination.resolve gives for the
                                                // original planet.
                                                if (Boolean.getBoolean("stellarascent.hugeClientMoonPortal"))
                    require(h.planet() == LayerDestination.resolve(planet, true, false),
                                                                        "small moon reaches its resolved parent Nether");
                                                // Searches 65 × 17 × 65 = 274,625 positions around
                                                // the feet for the nearest portal block standing on
                                                // obsidian. Distance is squared, and the strict <
                                                // keeps the first hit on ties.
                                                BlockPos portal = null;
                double best = Double.POSITIVE_INFINITY;
                for (int dx = -32; dx <= 32; dx++)
                    for (int dy = -8; dy <= 8; dy++)
                        for (int z = -32; z <= 32; z++) {
                                                                BlockPos at = feet.offset(dx, dy, z);
                            if (h.loaded(at) && p.serverLevel().getBlockState(h.plot(at))
                                            .is(ModBlocks.LAYER_PORTAL.get())
                                                                                && p.serverLevel()
                                                                                                .getBlockState(h.plot(at.below()))
                                                    .is(Blocks.OBSIDIAN) && at.distSqr(feet) < best) {
                                portal = at;
                                best = at.distSqr(feet);
                            }
                        }
                                require(portal != null, "live supported return portal remains near arrival");
                                // Steps one block -z from the found portal so innerFrame follows
                                // the feet-in-front convention used by enter.
                                feet = portal.offset(0, 0, -1);
                innerFrame = feet;
                                StellarAscent.LOGGER.info(
                                                "INNER ARRIVAL: pos={} source={} onGround={} below={} at={} above={} body={}",
                                                p.position(), feet, p.onGround(),
                                                p.serverLevel().getBlockState(h.plot(feet.below())),
                                                p.serverLevel().getBlockState(h.plot(feet)),
                                                p.serverLevel().getBlockState(h.plot(feet.above())),
                                                h.frame().sceneToBody(new Vector3d(p.getX(), p.getY(), p.getZ())));
                                require(p.serverLevel().getBlockState(h.plot(feet.below()))
                                                                .is(Blocks.OBSIDIAN), "supported portal arrival");
                                require(GravityChangerAPI.getBaseGravityDirection(p) == Direction.DOWN,
                                                                "upright native gravity");
                                require(p.serverLevel().getBlockState(h.plot(feet.offset(0, 0, 1)))
                                                                .is(ModBlocks.LAYER_PORTAL.get()), "destination remains lit");
                                                // Counts scene pages whose height InteriorLayers
                                                // classes as Nether; more than 20 are required.
                                                int nether = 0;
                                                for (PageKey key : h.scene().pages())
                    if (InteriorLayers.netherPage(key.height()))
                        nether++;
                                                require(nether > 20, "real Nether sections installed");
                                // Flying is turned off and velocity cleared, then pitch -88 points
                                // the view almost straight up for the following screenshot.
                                p.getAbilities().flying = false;
                                p.onUpdateAbilities();
                                                p.setDeltaMovement(Vec3.ZERO);
                                                p.connection.teleport(p.getX(), p.getY(), p.getZ(), 0F, -88F);
                                                StellarAscent.LOGGER.info(
                                                                "INNER NETHER PASSED: {} native sections, feet={}, biomes={}, core above",
                                                                nether, feet,
                                                p.serverLevel().getBiome(h.plot(feet)).unwrapKey());
            });
        }
        // After 80 ticks of the upward view, the machine moves on to looking back through the
        // return portal.
        if (stage == 2 && ticks > 80) {
            Screenshot.grab(mc.gameDirectory, "dev79-core.png", mc.getMainRenderTarget(), m -> { });
            stage = 3;
            ticks = 0;
            run(mc, p -> {
                                HugeWorldRuntime.Habitat h = HugeWorldRuntime.habitat(p);
                                // Face the return portal from a few blocks in front of it.
                                Vector3d eye = h
                                                .frame().bodyToScene(h.bodyPoint(innerFrame.offset(1, 0, -4)));
                                Vector3d target = h
                                                .frame().bodyToScene(h.bodyPoint(innerFrame.offset(1, 1, 1)));
                                Vector3d d = new Vector3d(target).sub(eye).normalize();
                p.getAbilities().flying = true;
                p.onUpdateAbilities();
                                p.clearFire();
                                p.connection.teleport(eye.x, eye.y + 1, eye.z,
                                                (float) Math.toDegrees(Math.atan2(-d.x, d.z)), 0F);
                                // The outer habitat of the original planet, neither inner nor end,
                                // must still be retained so markers can be placed at the
                                // destination.
                                HugeWorldRuntime.Habitat outer = HugeWorldRuntime.retainedHabitats(p.serverLevel())
                                                .stream()
                                                .filter(v -> v.planet() == planet && !v.inner() && !v.end()).findFirst()
                                                .orElseThrow();
                // Two 5 × 5 red concrete walls, 50 blocks, go up at z -4 and z +6 around the
                // original frame, so the view through the return portal shows red on either side.
                outer.scene().prepareArrival(() -> {
                    for (int side : new int[]{-4, 6})
                                                        for (int dx = -1; dx <= 3; dx++)
                                                                        for (int dy = 0; dy <= 4; dy++)
                                                                                        p.serverLevel().setBlock(
                                                                                                        outer.plot(originalFrame.offset(dx, dy, side)),
                                                                                                        Blocks.RED_CONCRETE
                                                                                                                        .defaultBlockState(),
                                                                                                        3);
                });
            });
        }
                // After 100 ticks facing the return portal, the screen is analysed on the client
                // thread.
                if (stage == 3 && ticks > 100) {
                        // Count red marker pixels in the centre of the frame seen through the portal.
                        try (NativeImage pic = Screenshot.takeScreenshot(mc.getMainRenderTarget())) {
                                int red = 0;
                                // Scans the middle third of the width and the middle half of the
                                // height. The low byte is taken as red and bits 16 to 23 as blue.
                                for (int x = pic.getWidth() / 3; x < pic.getWidth() * 2 / 3; x++)
                                        for (int y = pic.getHeight() / 4; y < pic.getHeight() * 3 / 4; y++) {
                                                int c = pic.getPixelRGBA(x, y);
                                                int r = c & 255, g = c >> 8 & 255, b = c >> 16 & 255;
                                                // A pixel counts as red when r exceeds 30 and 1.6
                                                // times both g and b. For example, (200,40,40)
                                                // passes because 200 > 64, while (100,80,20) fails
                                                // because 100 < 128.
                                                if (r > 30 && r > g * 1.6 && r > b * 1.6)
                                                        red++;
                                        }
                                Screenshot.grab(mc.gameDirectory, "dev184-nether-return-view.png",
                                                mc.getMainRenderTarget(), m -> { });
                                // On a 1920 × 1080 frame the area is 640 × 540 = 345,600. The red
                                // count must fall between 100 and 293,760: red must be visible but
                                // not fill the whole region.
                                int area = (pic.getWidth() / 3) * (pic.getHeight() / 2);
                                require(red > 100 && red < area * 0.85,
                                                "visible destination marker in bounded portal, red=" + red + " area="
                                                                + area);
                                StellarAscent.LOGGER.info("NETHER RETURN VIEW PASSED: {} red destination pixels", red);
                        }
                        // The portal-detail variant ends with a renderer coverage check instead of
                        // the return trip.
                        if (Boolean.getBoolean("stellarascent.hugeClientPortalDetail")) {
                                HugeSurfaceRenderer.validatePortalCoverage();
                                return true;
                        }
                        Screenshot.grab(mc.gameDirectory, "dev79-nether.png", mc.getMainRenderTarget(), m -> { });
                        stage = 4;
                        ticks = 0;
                        // ready is cleared before posting so stage 4 cannot proceed until the
                        // server has entered the return portal.
                        ready = false;
                        run(mc, p -> {
                                HugeWorldRuntime.Habitat h = HugeWorldRuntime.habitat(p);
                                enter(p, h, innerFrame);
                                LayerPortals.contact(p, h.plot(innerFrame.offset(0, 0, 1)));
                                ready = true;
                        });
        }
        // Stage 4 ends once the patch is no longer inverted (back outside); the moon variant waits
        // only 20 ticks.
        if (stage == 4 && ready && !ClientHugeWorld.frame(1F).patch().inverted()
                && ticks > (Boolean.getBoolean("stellarascent.hugeClientMoonPortal") ? 20 : 100)) {
            stage = 5;
            ticks = 0;
            run(mc, p -> {
                                HugeWorldRuntime.Habitat h = HugeWorldRuntime.habitat(p);
                                require(h != null && !h.inner(), "return outer frame");
                                require(h.planet() == planet, "return to original moon/planet");
                                // The error is the body-space distance from the player to home and
                                // must stay below 8 blocks.
                                double error = h
                                                .frame().sceneToBody(new Vector3d(p.getX(), p.getY(), p.getZ()))
                                                .distance(home);
                                                require(error < 8, "returned to original terrain, error=" + error);
                                                StellarAscent.LOGGER.info(
                                                                "INNER RETURN PASSED: returned to surface after collision receipts; displacement={}",
                                                                error);
            });
        }
        // The moon variant stops after the return and skips the craft checks.
        if (stage == 5 && ticks > 40 && Boolean.getBoolean("stellarascent.hugeClientMoonPortal")) {
            StellarAscent.LOGGER.info(
                    "SMALL MOON PORTAL PASSED: ignition, preview, parent Nether arrival and original moon return");
            return true;
        }
        if (stage == 5 && ticks > 40) {
            Screenshot.grab(mc.gameDirectory, "dev79-return.png", mc.getMainRenderTarget(), m -> { });
            stage = 6;
            ticks = 0;
            // ship runs on the server. Because ticks is 0 here, the stage-6 crossing below is
            // queued behind it on this same tick.
            run(mc, InteriorValidation::ship);
        }
        // Stage 6 ends once the craft portal has taken the player inside (patch inverted) and 160
        // ticks have passed.
        if (stage == 6 && ClientHugeWorld.frame(1F).patch().inverted() && ticks > 160) {
            // Move the craft, then leave through the return portal so the
            // exit has to follow the craft's new position.
            stage = 7;
            ticks = 0;
            run(mc, p -> {
                                require(!craft.isRemoved(), "linked craft remains loaded");
                                // The pose position is changed in place, then the physics
                                // pipeline, last pose and global bounds are synced, in the same
                                // order ship uses after placing the craft.
                                craft.logicalPose().position().add(24, 6, 0);
                ServerSubLevelContainer container = SubLevelContainer.getContainer(p.serverLevel());
                container.physicsSystem().getPipeline().teleport(craft, craft.logicalPose().position(),
                        craft.logicalPose().orientation());
                craft.updateLastPose();
                craft.forceUpdateGlobalBounds();
                                HugeWorldRuntime.Habitat h = HugeWorldRuntime.habitat(p);
                // returnFrame finds the nearest lit aperture, and entering it makes the exit
                // resolve against the craft's moved pose.
                enter(p, h, returnFrame(p, h));
            });
        }
        if (stage == 7 && !ClientHugeWorld.frame(1F).patch().inverted() && ticks > 100) {
            stage = 8;
            ticks = 0;
            run(mc, p -> {
                                // craftPortal is plot-local, so the current pose gives its world
                                // position; the player must arrive within 9 blocks of it.
                                Vec3 local = Vec3.atCenterOf(craftPortal);
                Vec3 at = craft.logicalPose().transformPosition(local);
                                require(at.distanceTo(p.position()) < 9,
                                                "return follows moving craft: distance=" + at.distanceTo(p.position()));
                                // The player must not be left with no gravity after arriving on
                                // the ship.
                                require(!p.isNoGravity(), "ship arrival must not retain a stationary terrain safety hold");
                require(p.serverLevel().getBlockState(craftPortal).is(ModBlocks.LAYER_PORTAL.get()), "craft frame remains lit");
                                StellarAscent.LOGGER.info(
                                                "MOVING LAYER PORTAL PASSED: frame stayed on craft at ignition, interior return followed moved spacecraft");
            });
        }
        // After 40 ticks back on the craft, the final screenshot is taken and the full sequence
        // reports success.
        if (stage == 8 && ticks > 40) {
            Screenshot.grab(mc.gameDirectory, "dev79-ship-return.png", mc.getMainRenderTarget(), m -> { });
            return true;
        }
        // Retries the crossing every 100 ticks in stage 6. The player is placed 0.1 behind the
        // plane, arrived runs, then the player is placed 0.1 past it along the craft's +z normal,
        // eye height removed.
        if (stage == 6 && ticks % 100 == 0)
            run(mc, p -> {
                // Step the player through the craft portal along its normal.
                Vec3 at = craft.logicalPose()
                                .transformPosition(Vec3.atCenterOf(craftPortal).add(0.5, 1.0, 0.0))
                                .subtract(0, p.getEyeHeight(), 0);
                Vector3d normal = craft.logicalPose().orientation().transform(new Vector3d(0, 0, 1));
                p.connection.teleport(at.x - normal.x * 0.1, at.y - normal.y * 0.1, at.z - normal.z * 0.1, 180F, 0F);
                LayerPortals.arrived(p);
                p.connection.teleport(at.x + normal.x * 0.1, at.y + normal.y * 0.1, at.z + normal.z * 0.1, 180F, 0F);
            });
                // At tick 80 of stage 6, a screenshot is taken and the player position and craft
                // portal state are logged.
                if (stage == 6 && ticks == 80) {
                        Screenshot.grab(mc.gameDirectory, "dev79-ship-enter.png", mc.getMainRenderTarget(), m -> { });
                        run(mc, p -> StellarAscent.LOGGER.info("SHIP PORTAL CONTACT: player={} craftPortal={} block={}",
                                        p.position(),
                                        craft.logicalPose().transformPosition(Vec3.atCenterOf(craftPortal)),
                                        p.serverLevel().getBlockState(craftPortal)));
                }
                // Any stage, including the preview wait and the moon -1 stage, fails after 800
                // ticks without a reset.
                if (ticks > 800)
                        throw new IllegalStateException("Interior stage " + stage + " timed out");
        return false;
    }

    /**
     * Posts the action to the integrated server thread and looks up the ServerPlayer by the client
     * player's UUID. Any throwable is kept in failure instead of reaching the server loop.
     */
    static void run(Minecraft mc, Consumer<ServerPlayer> action) {
        mc.getSingleplayerServer().execute(() -> {
            try {
                action.accept(mc.getSingleplayerServer().getPlayerList().getPlayer(mc.player.getUUID()));
            } catch (Throwable t) {
                failure = t;
            }
        });
    }

    /**
     * Uses the same nearest-portal-on-obsidian rule as stage 2 over a smaller 33 × 17 × 33 =
     * 18,513-block box, and returns the feet one block -z of the hit. It throws when no aperture
     * is found.
     */
    private static BlockPos returnFrame(ServerPlayer p, HugeWorldRuntime.Habitat h) {
        BlockPos feet = h.source(p.position());
        BlockPos best = null;
        double distance = Double.POSITIVE_INFINITY;
        for (int x = -16; x <= 16; x++)
            for (int y = -8; y <= 8; y++)
                for (int z = -16; z <= 16; z++) {
                    BlockPos at = feet.offset(x, y, z);
                    if (h.loaded(at) && p.serverLevel().getBlockState(h.plot(at))
                                    .is(ModBlocks.LAYER_PORTAL.get()) && p.serverLevel()
                                                    .getBlockState(h.plot(at.below())).is(Blocks.OBSIDIAN)
                            && at.distSqr(feet) < distance) {
                        best = at;
                        distance = at.distSqr(feet);
                    }
                }
        require(best != null, "actual return aperture found");
        return best.offset(0, 0, -1);
    }

    /**
     * Crosses a portal by hand. It requires feet one block -z of the portal block and moves along
     * the direction from the feet to the portal.
     */
    static void enter(ServerPlayer p, HugeWorldRuntime.Habitat h, BlockPos feet) {
        Vector3d at = h.frame()
                        .bodyToScene(h.bodyPoint(feet.offset(0, 0, 1)));
        Vector3d approach = h.frame()
                        .bodyToScene(h.bodyPoint(feet));
        Vector3d direction = new Vector3d(at).sub(approach).normalize();
        // The player is placed 0.1 short of the portal point and raised 0.1 before arrived is
        // called, then placed 0.1 past it, so the crossing is seen going inward.
        p.connection.teleport(at.x - direction.x * 0.1, at.y + 0.1 - direction.y * 0.1,
                        at.z - direction.z * 0.1, 180F, 0F);
        LayerPortals.arrived(p);
        p.connection.teleport(at.x + direction.x * 0.1, at.y + 0.1 + direction.y * 0.1,
                        at.z + direction.z * 0.1, 180F, 0F);
        // Clearing velocity stops momentum carried from before the teleport from moving the player
        // back out.
        p.setDeltaMovement(Vec3.ZERO);
    }

    /**
     * Builds a small craft sublevel 8 blocks +x and 5 blocks up from the player, with an iron deck
     * and an obsidian frame, ignites it, and puts the player in its opening. It sets craft and
     * craftPortal for the later stages.
     */
    static void ship(ServerPlayer p) {
        p.getAbilities().flying = true;
        p.onUpdateAbilities();
        ServerLevel level = p.serverLevel();
        HugeWorldRuntime.Habitat h = HugeWorldRuntime.habitat(p);
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        Vector3d target = new Vector3d(p.getX() + 8, p.getY() + 5, p.getZ());
        craft = (ServerSubLevel) container.allocateNewSubLevel(
                new Pose3d(target, new Quaterniond(), new Vector3d(), new Vector3d(1)));
        craft.setName("Interior portal fixture");
        CompoundTag tag = new CompoundTag();
        // The tag links the craft to the player's current habitat id under StellarHugeShipWindow.
        tag.putUUID("StellarHugeShipWindow", h.id());
        craft.setUserDataTag(tag);
        // The force-load ticket keeps the craft loaded through stage 7's isRemoved check.
        container.addForceLoadTicket(craft, SubLevelLoadingTicketType.COMMAND_FORCED, Unit.INSTANCE);
        ChunkPos chunk = craft.getPlot().getCenterChunk();
        craft.getPlot().newEmptyChunk(chunk);
        // Builds in a fresh empty chunk at the plot centre. The 7 × 7 iron deck at y-1 supports a
        // frame in plane z+1 that is 4 wide and 5 tall, with a 2 × 3 air opening.
        BlockPos base = new BlockPos(chunk.getMinBlockX() + 4, 32, chunk.getMinBlockZ() + 4);
        for (int x = -2; x <= 4; x++)
            for (int z = -3; z <= 3; z++)
                level.setBlock(base.offset(x, -1, z), Blocks.IRON_BLOCK.defaultBlockState(), 3);
        for (int x = -1; x <= 2; x++)
            for (int y = -1; y <= 3; y++)
                level.setBlock(base.offset(x, y, 1), (x == -1 || x == 2 || y == -1 || y == 3
                                ? Blocks.OBSIDIAN
                                : net.minecraft.world.level.block.Blocks.AIR).defaultBlockState(), 3);
        // The bounding box and mass data are rebuilt after the blocks exist, and the mass must be
        // valid before the pose is published.
        craft.getPlot().updateBoundingBox();
        craft.buildMassTracker();
        craft.updateMergedMassData(1F);
        require(!craft.getMassTracker().isInvalid(), "valid craft mass before publication");
        // The pose starts at target, but the plot's base block maps elsewhere. With the identity
        // orientation, adding target minus its mapped position puts the base exactly on target.
        Vector3d actual = craft.logicalPose()
                        .transformPosition(new Vector3d(base.getX(), base.getY(), base.getZ()));
        craft.logicalPose().position().add(new Vector3d(target).sub(actual));
        container.physicsSystem().getPipeline().teleport(craft, craft.logicalPose().position(),
                craft.logicalPose().orientation());
        craft.updateLastPose();
        craft.forceUpdateGlobalBounds();
        // craftPortal is the lower-left air cell of the opening, one block +z of base.
        craftPortal = base.offset(0, 0, 1);
        Vector3d before = new Vector3d(craft.logicalPose().position());
        try {
            // Ignite through Immersive Portals when it is loaded, otherwise
            // through the mod's own layer portals.
            if (ModList.get().isLoaded("immersive_portals")) {
                // With Immersive Portals loaded, its obsidian ignition hook is invoked
                // reflectively and must return true. Otherwise LayerPortals.ignite must succeed.
                Class<?> type = Class.forName(
                        "qouteall.imm_ptl.peripheral.portal_generation.IntrinsicPortalGeneration");
                require((Boolean) type.getMethod("onFireLitOnObsidian", ServerLevel.class, BlockPos.class,
                        Entity.class).invoke(null, level, craftPortal, p), "optional portal ignition");
            } else
                require(LayerPortals.ignite(level, craftPortal), "independent portal ignition");
        } catch (ReflectiveOperationException ex) {
            // Reflection failures are rethrown unchecked so run records them as failure.
            throw new IllegalStateException(ex);
        }
        // Ignition must leave the craft pose unchanged to within 1e-8.
        require(before.distance(craft.logicalPose().position()) < 1e-8, "lighting must not move craft");
        // Place the player at the centre of the craft portal.
        Vec3 local = Vec3.atCenterOf(craftPortal);
        Vec3 at = craft.logicalPose().transformPosition(local);
        // The player is placed at the portal centre in world space, facing yaw 180, with velocity
        // cleared.
        p.connection.teleport(at.x, at.y, at.z, 180F, 0F);
        p.setDeltaMovement(Vec3.ZERO);
    }

    /**
     * Throws IllegalStateException with the message when the check fails, on whichever thread it
     * runs.
     */
    static void require(boolean test, String message) {
        if (!test)
            throw new IllegalStateException(message);
    }
}
