/*
 * Runs an in-game hardware validation as a stage machine driven by repeated client tick calls,
 * splitting work between the client thread and tasks queued on the integrated server thread.
 * Static fields carry progress between calls and threads: stage and ticks track the sequence,
 * server tasks set ready or record failure, and previewBase and ropeOwner pass server-chosen
 * positions to later client checks. Stage 0 runs the server checks in verify, stage 1 drives the
 * discovery list, stages 2 and 3 capture screens, stage 4 builds the brake preview and checks rope
 * and block sync, stage 5 checks block edits, and stage 6 checks rope rendering and reports
 * completion. Every check throws IllegalStateException when it fails.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.world.DirectionalDeviceBlock;
import com.obrolio.stellarascent.world.ModBlocks;
import com.obrolio.stellarascent.world.ModItems;
import com.obrolio.stellarascent.world.SpaceSpeedometerBlockEntity;
import com.obrolio.stellarascent.world.discovery.DiscoveryData;
import com.obrolio.stellarascent.world.discovery.DiscoveryReferences;
import com.obrolio.stellarascent.world.discovery.DiscoveryService;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.huge.NativePlayerSweep;
import com.obrolio.stellarascent.world.library.ContraptionRemoverItem;

import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.simulated_team.simulated.content.blocks.rope.RopeStrandHolderBehavior;
import dev.simulated_team.simulated.content.items.rope.RopeItem.RopeItem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

/**
 * All state is static and nothing here resets stage after stage 6 returns true, so the sequence
 * runs once per class lifetime.
 */
final class HardwareClientValidation {
    /**
     * Counted ticks since the current stage began; each stage change resets it to zero, which
     * makes the 700-tick timeout apply per stage.
     */
    private static int ticks;
    /**
     * Current step of the fixture, 0 to 6; only tick changes it.
     */
    private static int stage;
    /**
     * Written on the server thread when a queued task finishes and read on the client thread,
     * hence volatile. It is cleared before stages 4, 5 and 6 queue their tasks so each stage waits
     * for its own task, not an earlier one.
     */
    private static volatile boolean ready;
    /**
     * Throwable caught inside a server task; tick rethrows it on the client thread because the
     * task itself cannot report back.
     */
    private static volatile Throwable failure;
    /**
     * Plot position of the brake preview, set by brakePreview; stages 4 and 5 inspect the blocks
     * one step either side of it on the x axis.
     */
    private static volatile BlockPos previewBase;
    /**
     * Position of the rope winch placed by verify; stages 4 and 6 look up its rope holder by this
     * position.
     */
    private static volatile BlockPos ropeOwner;

    /**
     * Opens the equipment screen on demand, independent of the staged sequence.
     */
    static void showEquipment(Minecraft mc) {
        mc.setScreen(new EquipmentScreen());
    }

    /**
     * Returns true only on the call that finishes stage 6; false means the caller should keep
     * calling on later ticks. Failed checks, server-task errors and the timeout all surface as
     * exceptions from here.
     */
    static boolean tick(Minecraft mc) {
        // Rethrowing here is what moves a server-thread failure onto the client thread; without it
        // a failed server task would only stall until the timeout.
        if (failure != null) throw new IllegalStateException("Hardware validation", failure);
        // Returning before ticks++ means time spent without a player, outside the local huge world
        // or during a universe transition does not count toward any stage.
        if (mc.player == null || !ClientHugeWorld.local() || ClientUniverse.entering()) return false;
        // Stops the client from pausing on focus loss, which would halt the integrated server and
        // leave queued tasks waiting.
        mc.options.pauseOnLostFocus = false;
        ticks++;
        // Stage 0 waits just over 100 counted ticks before queueing the server checks.
        if (stage == 0 && ticks > 100) {
            stage = 1; ticks = 0;
            // execute queues the lambda on the integrated server thread, so the client keeps
            // ticking while verify runs; ready only becomes true if verify finishes without
            // throwing.
            mc.getSingleplayerServer().execute(() -> {
                try {
                    verify(mc.getSingleplayerServer().getPlayerList().getPlayer(mc.player.getUUID()));
                    ready = true;
                } catch (Throwable t) { failure = t; }
            });
        }
        // Twelve fixture rows make a page long enough for the list to need scrolling; stage 1 also
        // waits 20 ticks after the server checks finish.
        if (stage == 1 && ready && ticks > 20) {
            CompoundTag page = new CompoundTag(); ListTag rows = new ListTag();
            for (int i = 0; i < 12; i++) {
                CompoundTag row = new CompoundTag(); row.putString("Id", "fixture:" + i);
                row.putString("Name", "Recorded life " + i); row.putString("Category", "alien"); rows.add(row);
            }
            page.put("Rows", rows); page.putInt("Total", 12);
            DiscoveryScreen screen = new DiscoveryScreen(page); mc.setScreen(screen);
            // Width divided by three minus 12, clamped to 110..170; for a width of 480 this is
            // 148, so the press below lands at x = 8 + 148 - 2 = 154.
            int rail = Math.max(110, Math.min(170, screen.width / 3 - 12));
            int x = 8 + rail - 2; screen.mouseClicked(x, 110, 0);
            // Dragging down 80 units while the press is held must move the list away from zero.
            screen.mouseDragged(x, screen.height - 42, 0, 0, 80);
            require(screen.listScroll() > 0, "held list scrollbar moves");
            screen.mouseReleased(x, screen.height - 42, 0);
            // The release comes before this upward drag, so the scroll must still be positive
            // afterwards, showing the drag ended with the release.
            screen.mouseDragged(x, 110, 0, 0, -80);
            require(screen.listScroll() > 0, "release stops list drag");
            // Passing the same page again stands for a live refresh and must not reset the scroll
            // position.
            screen.page(page); require(screen.listScroll() > 0, "live list refresh preserves scroll");
            stage = 2; ticks = 0;
        }
        // Captures at ticks 12 and 20 leave the newly opened screen several frames to render
        // first.
        if (stage == 2 && ticks == 12) capture(mc, "dev72-scrollbar.png");
        if (stage == 2 && ticks == 25) { mc.setScreen(new EquipmentScreen()); stage = 3; ticks = 0; }
        if (stage == 3 && ticks == 20) capture(mc, "dev72-equipment.png");
        if (stage == 3 && ticks > 30) {
            // Closing the screen and clearing ready before queueing brakePreview keeps stage 4
            // from acting on the older verify result.
            mc.setScreen(null); stage = 4; ticks = 0; ready = false;
            mc.getSingleplayerServer().execute(() -> {
                try { brakePreview(mc.getSingleplayerServer().getPlayerList().getPlayer(mc.player.getUUID())); ready = true; }
                catch (Throwable t) { failure = t; }
            });
        }
        // Stage 4 starts 60 ticks after the preview is built; the rope holder is looked up again
        // each tick, and the checks use the lookup from tick 100.
        if (stage == 4 && ready && ticks > 60) {
            RopeStrandHolderBehavior rope = RopeItem.getRopeHolder(mc.level, ropeOwner);
            // A single server task at exactly tick 61 logs the client holder and every server rope
            // strand's load and tracking state; it only writes log lines and affects no check.
            if (ticks == 61) mc.getSingleplayerServer().execute(() -> {
                net.minecraft.server.level.ServerLevel level = mc.getSingleplayerServer().overworld();
                RopeStrandHolderBehavior serverHolder = RopeItem.getRopeHolder(level, ropeOwner);
                dev.simulated_team.simulated.content.blocks.rope.strand.server.ServerLevelRopeManager manager =
                        dev.simulated_team.simulated.content.blocks.rope.strand.server.ServerLevelRopeManager.getOrCreate(level);
                com.obrolio.stellarascent.StellarAscent.LOGGER.info("ROPE DIAGNOSTIC: clientHolder={} serverHolder={} serverStrands={}",
                        rope, serverHolder, manager.getAllStrands().size());
                for (var strand : manager.getAllStrands()) {
                    com.obrolio.stellarascent.StellarAscent.LOGGER.info("ROPE DIAGNOSTIC: active={} owner={} attachments={} tickets={} tracked={} start={}",
                            strand.isActive(), strand.isOwnerLoaded(level), strand.areAttachmentsLoaded(level),
                            serverHolder.getPhysicsSystem().getTicketManager().wouldBeLoaded(level, strand),
                            strand.getTrackingPlayers(), strand.getAttachment(dev.simulated_team.simulated.content.blocks.rope.strand.server.RopeAttachmentPoint.START));
                }
            });
            // Ticks 61 to 99 only wait, giving the rope strand time to reach the client before the
            // requirements run.
            if (ticks < 100) return false;
            // The null checks sit inside this requirement, so the later lines that dereference
            // rope only run once it has passed.
            require(rope != null && rope.getClientStrand() != null && rope.getClientStrand().getPoints().size() > 1,
                    "native rope simulation reaches the client");
            require(rope.ownsRope() && rope.isAttached(), "client rope ownership and attachment metadata arrived");
            com.obrolio.stellarascent.StellarAscent.LOGGER.info("NATIVE ROPE PASSED: client received {} animated points",
                    rope.getClientStrand().getPoints().size());
            // The offset -1 block is the unpowered brake that brakePreview placed with flag 2, so
            // finding it proves the server sent the placement.
            require(mc.level.getBlockState(previewBase.offset(-1, 0, 0)).is(ModBlocks.FLIGHT_BRAKE.get()), "placed brake packet arrived");
            capture(mc, "dev76-block-placement.png"); stage = 5; ticks = 0; ready = false;
            // Flag 3 both updates neighbours and sends the change to clients; the task swaps the
            // -1 brake for diamond, clears the +1 brake to air and puts gold above the base.
            mc.getSingleplayerServer().execute(() -> {
                try {
                    ServerPlayer p = mc.getSingleplayerServer().getPlayerList().getPlayer(mc.player.getUUID());
                    p.serverLevel().setBlock(previewBase.offset(-1, 0, 0), Blocks.DIAMOND_BLOCK.defaultBlockState(), 3);
                    p.serverLevel().setBlock(previewBase.offset(1, 0, 0), Blocks.AIR.defaultBlockState(), 3);
                    p.serverLevel().setBlock(previewBase.above(), Blocks.GOLD_BLOCK.defaultBlockState(), 3);
                    ready = true;
                } catch (Throwable t) { failure = t; }
            });
        }
        // Stage 5 checks only the replacement and removal; the gold block placed above the base is
        // not inspected.
        if (stage == 5 && ready && ticks > 50) {
            require(mc.level.getBlockState(previewBase.offset(-1, 0, 0)).is(Blocks.DIAMOND_BLOCK), "replacement packet arrived");
            require(mc.level.getBlockState(previewBase.offset(1, 0, 0)).isAir(), "removal packet arrived");
            capture(mc, "dev76-block-edits.png");
            com.obrolio.stellarascent.StellarAscent.LOGGER.info("HARDWARE CLIENT PASSED: placement, replacement and removal on native terrain; screenshots captured for mesh verification");
            stage = 6; ticks = 0; ready = false;
            // The server lays an 8 by 5 stone floor one block below the winch (dx -1..6, z -2..2),
            // then teleports the player to the winch centre offset by (2, 3, -5) and mapped
            // through the body's logical pose, facing pitch 27.
            mc.getSingleplayerServer().execute(() -> {
                try {
                    ServerPlayer p = mc.getSingleplayerServer().getPlayerList().getPlayer(mc.player.getUUID());
                    HugeWorldRuntime.Habitat h = HugeWorldRuntime.habitat(p);
                    for (int dx = -1; dx < 7; dx++) for (int z = -2; z < 3; z++)
                        p.serverLevel().setBlock(ropeOwner.offset(dx, -1, z), Blocks.STONE.defaultBlockState(), 3);
                    Vec3 at = h.scene().body().logicalPose().transformPosition(Vec3.atCenterOf(ropeOwner).add(2, 3, -5));
                    p.connection.teleport(at.x, at.y, at.z, 0, 27);
                    h.scene().flushPackets(128); ready = true;
                } catch (Throwable t) { failure = t; }
            });
        }
        // Stage 6 logs each client rope point's render position at partial tick 1, then requires
        // the rope renderer to have counted more than 100 drawn segments before the last
        // screenshot.
        if (stage == 6 && ready && ticks > 100) {
            RopeStrandHolderBehavior holder = RopeItem.getRopeHolder(mc.level, ropeOwner);
            com.obrolio.stellarascent.StellarAscent.LOGGER.info("ROPE VISUAL: owner={} eye={} points={}", ropeOwner, mc.player.position(),
                    holder.getClientStrand().getPoints().stream().map(p -> p.renderPos(1, new org.joml.Vector3d())).toList());
            require(NativeRopeRenderer.drawnSegments() > 100L, "native winch rope actually reaches the scene render pass");
            capture(mc, "dev90-winch-rope.png"); return true;
        }
        // Because ticks restarts at each stage, this fires when any single stage, including one
        // waiting on a server task that never sets ready, runs past 700 counted ticks.
        if (ticks > 700) throw new IllegalStateException("Hardware fixture timeout");
        return false;
    }

    /**
     * Runs on the server thread for the local player and checks several systems in turn, each with
     * a setup, a require and mostly a cleanup of the blocks it placed. It leaves ropeOwner set and
     * a live rope in place for the later client stages, and the player ends in creative mode. Any
     * exception propagates to the catch in the queued task.
     */
    private static void verify(ServerPlayer p) {
        net.minecraft.server.level.ServerLevel level = p.serverLevel();
        p.setGameMode(net.minecraft.world.level.GameType.CREATIVE);
        HugeWorldRuntime.Habitat habitat = HugeWorldRuntime.habitat(p);
        // Plot position five blocks above the player's source position; the device, speedometer,
        // descent and rope sections all place blocks relative to it.
        BlockPos at = habitat.plot(habitat.source(p.position()).above(5));
        // Each height is added to the patch surface's half extent along the patch face at its
        // origin, and the result is mapped from body to scene space before a zombie is tried
        // there.
        for (double height : new double[]{-255, -257, -271, -273}) {
            com.obrolio.stellarascent.world.huge.CubeSurface.Patch patch = habitat.frame().patch();
            org.joml.Vector3d roof = habitat.frame().bodyToScene(patch.face().toBody(
                    patch.originU(), patch.surface().halfExtent() + height, patch.originV()));
            net.minecraft.world.entity.monster.Zombie mob = net.minecraft.world.entity.EntityType.ZOMBIE.create(level);
            mob.moveTo(roof.x, roof.y, roof.z, 0, 0);
            boolean accepted = level.addFreshEntity(mob);
            // The zombie is discarded whatever the result, so an accepted spawn does not stay in
            // the world when the requirement fails.
            mob.discard();
            require(!accepted, "ordinary mob rejected on both sides of obsidian boundary at " + height);
            // The same roof point is mapped back through the inverse of the body's logical pose to
            // test a spawn directly in the plot as well.
            org.joml.Vector3d plot = habitat.scene().body().logicalPose().transformPositionInverse(new org.joml.Vector3d(roof));
            net.minecraft.world.entity.monster.Zombie hidden = net.minecraft.world.entity.EntityType.ZOMBIE.create(level);
            hidden.moveTo(plot.x, plot.y, plot.z, 0, 0);
            boolean plotAccepted = level.addFreshEntity(hidden);
            hidden.discard();
            require(!plotAccepted, "hidden plot roof spawn rejected at " + height);
        }
        com.obrolio.stellarascent.StellarAscent.LOGGER.info("OBSIDIAN SPAWNING PASSED: roof surfaces and hidden native plots reject ordinary mobs before publication");

        ItemStack wrench = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse("create:wrench")));
        p.setItemInHand(InteractionHand.MAIN_HAND, wrench);
        // For each of the four devices, a breadth-first walk from the default state follows
        // getRotatedBlockState for all six faces and checks every state it reaches.
        for (var block : java.util.List.of(ModBlocks.WIRELESS_CAMERA.get(), ModBlocks.CAMERA_MONITOR.get(),
                ModBlocks.ADVANCED_CAMERA.get(), ModBlocks.SPACE_SPEEDOMETER.get())) {
            DirectionalDeviceBlock device = (DirectionalDeviceBlock) block;
            BlockState first = device.defaultBlockState();
            java.util.HashSet<BlockState> seen = new java.util.HashSet<>();
            java.util.ArrayDeque<BlockState> queue = new java.util.ArrayDeque<>();
            queue.add(first);
            while (!queue.isEmpty()) {
                BlockState state = queue.removeFirst();
                // seen.add returns false for a state already handled, so states queued from
                // several faces are checked once and the walk stops when no new state appears.
                if (!seen.add(state)) continue;
                net.minecraft.core.Direction f = state.getValue(BlockStateProperties.FACING);
                net.minecraft.core.Direction up = DirectionalDeviceBlock.up(f, state.getValue(DirectionalDeviceBlock.ROLL));
                require(f.getAxis() != up.getAxis(), "orthogonal device mount");
                // Yaw and pitch come from the facing vector: SOUTH (0,0,1) gives yaw atan2(0,1) =
                // 0, EAST (1,0,0) gives yaw -90, and UP gives pitch -90.
                float yaw = (float) Math.toDegrees(Math.atan2(-f.getStepX(), f.getStepZ()));
                float pitch = (float) -Math.toDegrees(Math.asin(f.getStepY()));
                org.joml.Quaternionf basis = com.obrolio.stellarascent.physics.CameraOptics.rotation(yaw, pitch);
                // The conjugate of the basis maps the mount's up direction into camera space; roll
                // is its angle from local +Y, so a local up of (1,0,0) gives atan2(-1,0) = -90
                // degrees, and rotating local +Y by that about Z lands on (1,0,0).
                org.joml.Vector3f local = new org.joml.Quaternionf(basis).conjugate().transform(up.step());
                float roll = (float) Math.atan2(-local.x, local.y);
                basis.rotateZ(roll);
                require(basis.transform(new org.joml.Vector3f(0, 1, 0)).distance(up.step()) < 1.0e-5,
                        "camera view follows mounting roll");
                for (net.minecraft.core.Direction face : net.minecraft.core.Direction.values())
                    queue.add(device.getRotatedBlockState(state, face));
            }
            // Twenty-four distinct states correspond to six facings times four roll values.
            require(seen.size() == 24, "all 24 device orientations reachable by wrench");

            level.setBlock(at, first, 3);
            net.minecraft.world.level.block.entity.BlockEntity original = level.getBlockEntity(at);
            require(original != null, "device creates a valid block entity");
            net.minecraft.world.item.context.UseOnContext ctx = new net.minecraft.world.item.context.UseOnContext(p,
                    InteractionHand.MAIN_HAND, new net.minecraft.world.phys.BlockHitResult(
                    net.minecraft.world.phys.Vec3.atCenterOf(at), net.minecraft.core.Direction.EAST, at, false));
            // The wrench is used on the east face at the block centre; the block state must change
            // while the same block entity instance stays in place.
            wrench.getItem().useOn(ctx);
            require(level.getBlockState(at) != first && level.getBlockEntity(at) == original,
                    "actual Create wrench rotates and keeps block entity");
            // Sneak is held only for the second use, which must remove the device and put its item
            // in the inventory even in creative mode; it is released straight away so later
            // sections see a normal player.
            p.setShiftKeyDown(true);
            wrench.getItem().useOn(ctx);
            p.setShiftKeyDown(false);
            require(level.getBlockState(at).isAir(), "sneak wrench removes device");
            require(p.getInventory().items.stream()
                    .anyMatch(s -> s.is(block.asItem())), "wrench returns device to inventory including creative mode");
        }

        level.setBlock(at, ModBlocks.SPACE_SPEEDOMETER.get().defaultBlockState(), 3);
        SpaceSpeedometerBlockEntity meter = (SpaceSpeedometerBlockEntity) level.getBlockEntity(at);
        try {
            // sample is not public, so reflection calls it once to fill the meter's reading before
            // total is checked.
            java.lang.reflect.Method sample = SpaceSpeedometerBlockEntity.class.getDeclaredMethod("sample");
            sample.setAccessible(true); sample.invoke(meter);
        } catch (ReflectiveOperationException ex) { throw new IllegalStateException(ex); }
        require(Double.isFinite(meter.total()) && meter.total() > 1.0,
                "planet-mounted speedometer includes orbital motion");
        com.obrolio.stellarascent.StellarAscent.LOGGER.info("PLANET SPEEDOMETER PASSED: {} blocks/second", meter.total());
        // The speedometer is cleared so the block at at does not affect the sections that follow.
        level.setBlock(at, Blocks.AIR.defaultBlockState(), 3);

        BlockPos floor = at.above(4);
        level.setBlock(floor, Blocks.NETHERRACK.defaultBlockState(), 3);
        Vec3 prior = p.position();
        try {
            Pose3d pose = habitat.scene().body().logicalPose();
            // The player starts 40 blocks above the netherrack's centre, so the feet are 39.5
            // above its top face; a step clipped there gives a local y near -39.5, inside the
            // required -40 to -39 band.
            Vec3 start = pose.transformPosition(Vec3.atCenterOf(floor).add(0, 40, 0));
            p.setPos(start);
            // An 80-block drop in body space is mapped to the scene through the pose, constrained,
            // then mapped back so the check reads in body units.
            org.joml.Vector3d velocity = pose.transformNormal(new org.joml.Vector3d(0, -80, 0));
            Vec3 safe = NativePlayerSweep.constrain(p, new Vec3(velocity.x, velocity.y, velocity.z));
            org.joml.Vector3d local = pose.transformNormalInverse(new org.joml.Vector3d(safe.x, safe.y, safe.z));
            require(local.y > -40 && local.y < -39,
                    "80-block downward step stops on one netherrack voxel: " + local);
            com.obrolio.stellarascent.StellarAscent.LOGGER.info("FAST DESCENT PASSED: 80-block step clipped to {} blocks at live netherrack", local.y);
        } finally {
            p.setPos(prior);
            level.setBlock(floor, Blocks.AIR.defaultBlockState(), 3);
        }

        net.minecraft.world.level.block.Block connector = BuiltInRegistries.BLOCK.get(ResourceLocation.parse("simulated:rope_connector"));
        require(connector != Blocks.AIR, "native rope connector exists");
        // The winch sits 8 east and 2 above at, and the connector 4 blocks further east, both in
        // plot space.
        ropeOwner = at.offset(8, 2, 0);
        BlockPos ropeEnd = ropeOwner.offset(4, 0, 0);
        net.minecraft.world.level.block.Block winch = BuiltInRegistries.BLOCK.get(ResourceLocation.parse("simulated:rope_winch"));
        level.setBlock(ropeOwner, winch.defaultBlockState(), 3);
        level.setBlock(ropeEnd, connector.defaultBlockState(), 3);
        RopeStrandHolderBehavior holder = RopeItem.getRopeHolder(level, ropeOwner);
        RopeStrandHolderBehavior other = RopeItem.getRopeHolder(level, ropeEnd);
        // holder and other are null-checked inside the requirement before createRope is called on
        // holder.
        require(holder != null && other != null && holder.createRope(other, false), "rope connects two planet-mounted attachments");
        require(holder.getStrandTrackingPlayers().contains(p), "planet rope packets track the native body's viewers");
        habitat.scene().flushPackets(128);

        // Looks up a star and the home entry from UniverseRegistry, records the star as observed,
        // then renames it twice using the current revision each time.
        UniverseRegistry.Entry star = UniverseRegistry.find(0, 0), home = UniverseRegistry.entry(0);
        DiscoveryData d = DiscoveryData.get(p);
        String starId = DiscoveryData.body(star.spec().id());
        d.observe(starId, "star", star.spec().name(), DiscoveryService.body(p, star),
                p.getUUID(), "Fixture", 1);
        require(d.rename(starId, "Big Sun", p.getUUID(), "Fixture", d.revision()), "star renamed");
        CompoundTag scan = DiscoveryService.body(p, home);
        // The same scan tag is resolved after each rename, so the second check shows resolve
        // rewrites a Parent value the first pass already filled.
        DiscoveryReferences.resolve(d, scan);
        require(scan.getString("Parent").equals("Big Sun"), "planet parent resolves renamed star");
        require(d.rename(starId, "New Sun", p.getUUID(), "Fixture", d.revision()), "second rename");
        DiscoveryReferences.resolve(d, scan);
        require(scan.getString("Parent").equals("New Sun"), "references remain live across multiple renames");

        dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer container =
                dev.ryanhcode.sable.api.sublevel.SubLevelContainer.getContainer(level);
        dev.ryanhcode.sable.sublevel.ServerSubLevel terrain = habitat.scene().body();
        boolean protectedBody = false;
        // Removing the planet's own body must throw IllegalArgumentException and leave the body in
        // place.
        try { ContraptionRemoverItem.remove(p, terrain); }
        catch (IllegalArgumentException expected) { protectedBody = true; }
        require(protectedBody && !terrain.isRemoved(), "remover rejects native planet");

        // A new sublevel is allocated 10 blocks east of and 8 above the player with identity
        // rotation, then given one empty chunk holding an iron block so it has content and bounds.
        dev.ryanhcode.sable.sublevel.ServerSubLevel ship =
                (dev.ryanhcode.sable.sublevel.ServerSubLevel) container.allocateNewSubLevel(new dev.ryanhcode.sable.companion.math.Pose3d(new org.joml.Vector3d(
                        p.getX() + 10, p.getY() + 8, p.getZ()), new org.joml.Quaterniond(),
                        new org.joml.Vector3d(), new org.joml.Vector3d(1)));
        ChunkPos chunk = ship.getPlot().getCenterChunk();
        ship.getPlot().newEmptyChunk(chunk);
        BlockPos pos = new BlockPos(chunk.getMinBlockX() + 3, 10, chunk.getMinBlockZ() + 3);
        level.setBlock(pos, Blocks.IRON_BLOCK.defaultBlockState(), 2);
        ship.getPlot().updateBoundingBox();
        // The white sail block is cast to a lift provider and asked for lift with identical
        // arguments at three altitudes; only the sublevel's position changes between calls.
        net.minecraft.world.level.block.Block sail = BuiltInRegistries.BLOCK.get(ResourceLocation.parse("create:white_sail"));
        dev.ryanhcode.sable.api.block.BlockSubLevelLiftProvider provider =
                (dev.ryanhcode.sable.api.block.BlockSubLevelLiftProvider) sail;
        dev.ryanhcode.sable.api.block.BlockSubLevelLiftProvider.LiftProviderContext context =
                new dev.ryanhcode.sable.api.block.BlockSubLevelLiftProvider.LiftProviderContext(pos,
                        sail.defaultBlockState(), new Vec3(0, 1, 0));
        // The rotation point is set to the iron block's centre, where the lift context is placed.
        ship.logicalPose().rotationPoint().set(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
        org.joml.Vector3d original = new org.joml.Vector3d(ship.logicalPose().position());
        double[] force = new double[3]; int i = 0;
        // Each pass offsets the original position by the altitude and stores the impulse length;
        // the position is restored after the loop so later steps see the ship where it was
        // allocated.
        for (double altitude : new double[]{0, 12_000, 1_000_000}) {
            ship.logicalPose().position().set(original).add(0, altitude, 0);
            org.joml.Vector3d impulse = new org.joml.Vector3d();
            provider.sable$contributeLiftAndDrag(context, ship, null, 0.05,
                    new org.joml.Vector3d(50, -10, 0), new org.joml.Vector3d(), impulse,
                    new org.joml.Vector3d(), null);
            force[i++] = impulse.length();
        }
        ship.logicalPose().position().set(original);
        // Serialising the live ship and loading that data again must return the same object and
        // keep the iron block, not create a second copy.
        dev.ryanhcode.sable.sublevel.storage.serialization.SubLevelData saved =
                dev.ryanhcode.sable.sublevel.storage.serialization.SubLevelSerializer.toData(ship, java.util.List.of());
        require(dev.ryanhcode.sable.sublevel.storage.serialization.SubLevelSerializer.fullyLoad(level, saved) == ship,
                "duplicate holding record reuses live creation without claiming its plot twice");
        require(level.getBlockState(pos).is(Blocks.IRON_BLOCK), "duplicate load preserves newer live blocks");
        com.obrolio.stellarascent.StellarAscent.LOGGER.info("DUPLICATE SUBLEVEL LOAD PASSED: existing craft identity and blocks preserved");
        // The sail results are checked only after the reload test: lift must be positive at
        // altitude 0, smaller at 12000, and exactly zero at 1000000.
        require(force[0] > 0 && force[1] < force[0] && force[2] == 0,
                "actual sail lift decreases with altitude and vanishes in space");
        com.obrolio.stellarascent.StellarAscent.LOGGER.info("NATIVE SAIL PASSED: sea/upper atmosphere/vacuum impulse = {}/{}/{}",
                force[0], force[1], force[2]);
        // In survival the remover must throw and keep the ship; back in creative it must report 1
        // removed, remove the ship, and leave the planet body.
        p.setGameMode(net.minecraft.world.level.GameType.SURVIVAL);
        boolean guarded = false;
        try { ContraptionRemoverItem.remove(p, ship); }
        catch (IllegalArgumentException expected) { guarded = true; }
        require(guarded && !ship.isRemoved(), "survival cannot remove creations");
        p.setGameMode(net.minecraft.world.level.GameType.CREATIVE);
        require(ContraptionRemoverItem.remove(p, ship) == 1 && ship.isRemoved() && !terrain.isRemoved(),
                "native creation removed; surrounding terrain retained");
        com.obrolio.stellarascent.StellarAscent.LOGGER.info("HARDWARE SERVER PASSED: 96 mounting states, real Create wrench rotation/pickup, live star rename references, creative removal and planet protection");
    }

    /**
     * Builds a stage scene around a plot position six blocks above the player's source: a 7 by 7
     * stone-floored box (x -3..3, z -4..2, y -1..3) is cleared, an unpowered brake goes at x -1
     * and a powered brake on a redstone block at x +1. Weather is set to clear for 6000 ticks, and
     * the player is teleported three blocks north of the base, set flying and handed a dragon
     * compass. Flag 2 sends each block change to clients without neighbour updates.
     */
    private static void brakePreview(ServerPlayer p) {
        HugeWorldRuntime.Habitat h = HugeWorldRuntime.habitat(p);
        BlockPos base = h.source(p.position()).above(6);
        net.minecraft.server.level.ServerLevel level = p.serverLevel();
        // previewBase is written before any block is placed so the client stages read the same
        // plot position the blocks use.
        previewBase = h.plot(base);
        level.setWeatherParameters(6000, 0, false, false);
        for (int x = -3; x <= 3; x++) for (int z = -4; z <= 2; z++) for (int y = -1; y <= 3; y++)
            level.setBlock(h.plot(base.offset(x, y, z)), (y == -1 ? Blocks.STONE : Blocks.AIR).defaultBlockState(), 2);
        level.setBlock(h.plot(base.offset(-1, 0, 0)), ModBlocks.FLIGHT_BRAKE.get().defaultBlockState(), 2);
        level.setBlock(h.plot(base.offset(1, 0, 0)), ModBlocks.FLIGHT_BRAKE.get().defaultBlockState().setValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.POWERED, true), 2);
        level.setBlock(h.plot(base.offset(1, -1, 0)), Blocks.REDSTONE_BLOCK.defaultBlockState(), 2);
        // The teleport target is the body point one up and three north of the base, converted to
        // scene space through the frame.
        org.joml.Vector3d at = h.frame().bodyToScene(h.bodyPoint(base.offset(0, 1, -3)));
        p.connection.teleport(at.x, at.y, at.z, 0, 28);
        p.getAbilities().flying = true;
        p.onUpdateAbilities();
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.DRAGON_COMPASS.get()));
        // Broadcasting the inventory menu sends the new held item to the client.
        p.inventoryMenu.broadcastChanges();
        h.scene().flushPackets(128);
    }

    /**
     * A non-pausing screen that draws six mod items side by side at four times normal size with
     * their labels.
     */
    private static final class EquipmentScreen extends Screen {
        EquipmentScreen() { super(Component.literal("EXPEDITION EQUIPMENT")); }
        /**
         * Not pausing keeps the integrated server and the tick count running while this screen is
         * open.
         */
        @Override public boolean isPauseScreen() { return false; }
        @Override public void render(GuiGraphics g, int mx, int my, float partial) {
            g.fill(0, 0, width, height, 0xFF101C27);
            g.drawCenteredString(font, title, width / 2, 20, 0xFFBFECE5);
            java.util.List<Item> items = java.util.List.of(
                    ModItems.TELESCOPE.get(), ModItems.DRAGON_COMPASS.get(), ModItems.ADVANCED_CAMERA.get(),
                    ModItems.CAMERA_MONITOR.get(), ModItems.SPACE_SPEEDOMETER.get(), ModItems.CONTRAPTION_REMOVER.get());
            // Labels are matched to items by index, so the two lists must keep the same order and
            // length.
            String[] labels = {"Telescope", "Dragon compass", "Advanced camera", "Monitor", "Speedometer", "Remover"};
            for (int i = 0; i < items.size(); i++) {
                // Each item sits in a column one sixth of the width wide, centred; for a width of
                // 480 the centres are 40, 120, 200 and so on up to 440.
                int x = width / 6 * i + width / 12, y = height / 2;
                g.fill(x - 36, y - 45, x + 36, y + 38, 0xFF1B2C3C);
                g.pose().pushPose();
                // Translating by 32 and scaling by 4 turns the 16-pixel item into a 64-pixel icon
                // centred on x inside the 72-wide panel.
                g.pose().translate(x - 32, y - 32, 0);
                g.pose().scale(4, 4, 4);
                g.renderItem(new ItemStack(items.get(i)), 0, 0);
                g.pose().popPose();
                g.drawCenteredString(font, labels[i], x, y + 50, 0xFFBFECE5);
            }
            g.drawCenteredString(font, "24 mounting orientations / Create wrench support", width / 2, height - 25, 0xFF749FAF);
        }
    }

    /**
     * Throws IllegalStateException with the given text when the condition is false; in server
     * tasks the catch stores it in failure, and on the client it leaves tick directly.
     */
    private static void require(boolean b, String text) { if (!b) throw new IllegalStateException(text); }

    private static void capture(Minecraft mc, String name) {
        // The result message passed to the callback is ignored, so the capture leaves no chat
        // output.
        Screenshot.grab(mc.gameDirectory, name, mc.getMainRenderTarget(), m -> {});
    }
}
