/*
 * Checks over many ticks that each ladder type can be climbed inside a ship sub-level whose hull
 * is being accelerated. tick runs on the client each frame and drives input and assertions as a
 * phase machine. owner is queued on the integrated server thread; it builds the ship, places
 * ladders, moves the player aboard and publishes measurements. The two halves share the static
 * fields, and the volatile ones carry results and flags across threads. The phases are 0 (ship
 * built, waiting), 1 (player boarded), 2 (climb), 3 (sneak hold) and 4 (next kind), and tick
 * returns true once all four kinds have passed.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.universe.TravelTeleport;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.MountableDeviceBlock;
import com.obrolio.stellarascent.world.huge.HugeSpacewalk;
import com.obrolio.stellarascent.world.huge.HugeSpinValidation;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.obrolio.stellarascent.world.huge.RotatingCabin;
import com.mojang.blaze3d.platform.NativeImage;
import com.simibubi.create.AllBlocks;

import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.ticket.SubLevelLoadingTicketType;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.util.Unit;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

final class LadderShipValidation {
    private static final Block[] BLOCKS = {
        Blocks.LADDER, AllBlocks.ANDESITE_LADDER.get(), AllBlocks.BRASS_LADDER.get(), AllBlocks.COPPER_LADDER.get()
    };
    /**
     * Set by the server task when it throws. The next client tick rethrows it, wrapped with the
     * current phase and kind.
     */
    private static volatile Throwable failure;
    /**
     * Keeps at most one owner task queued on the server at a time. It is cleared in the task's
     * finally block.
     */
    private static volatile boolean busy;
    /**
     * Set by owner after it boards the player beside fresh ladders, and cleared by tick after the
     * sneak check. This way the client only measures a climb the server has set up.
     */
    private static volatile boolean ready;
    private static ServerSubLevel ship;
    private static BlockPos origin;
    private static long started;
    private static int phase;
    private static int kind;
    private static int ticks;
    private static int wait;
    private static boolean models;
    private static double baseline;
    private static double held;
    /**
     * The player's feet y from HugeSpacewalk.passengerPoint, written on the server thread and
     * compared with origin.getY() to get the server-side rise.
     */
    private static volatile double serverHeight;
    /**
     * Magnitude of RotatingCabin.force at the ladder column, refreshed on every owner run after
     * setup. The climb check needs at least 8.
     */
    private static volatile double load;

    static boolean tick(Minecraft client) throws Exception {
        if (failure != null) throw new IllegalStateException("Ladder ship phase " + phase + " kind " + kind, failure);
        if (client.player == null || !ClientHugeWorld.local()) return false;
        client.options.pauseOnLostFocus = false;
        // wait counts every client tick once the player is in a local huge world, across all
        // kinds, so 1800 ticks is the budget for the whole run, not per ladder.
        if (++wait > 1800) throw new IllegalStateException("Ladder fixture timed out: phase=" + phase + " kind=" + kind
            + " cabin=" + ClientSpacewalk.cabin(client.player) + " floating=" + ClientSpacewalk.floating(client.player));
        if (wait % 100 == 0) StellarAscent.LOGGER.info("LADDER SHIP CHECK: phase={} kind={} cabin={} floating={} feet={} load={} serverHeight={}",
            phase, kind, ClientSpacewalk.cabin(client.player), ClientSpacewalk.floating(client.player), ClientSpacewalk.cabinFeet(), load, serverHeight);
        if (!models) {
            validateModels(client);
            models = true;
        }
        if (!busy) {
            busy = true;
            client.getSingleplayerServer().execute(() -> {
                try {
                    owner(client);
                } catch (Throwable throwable) {
                    failure = throwable;
                } finally {
                    busy = false;
                }
            });
        }
        // Client assertions wait until the server has boarded the player and the client sees the
        // player in the cabin and not floating.
        if (!ready || !ClientSpacewalk.cabin(client.player) || ClientSpacewalk.floating(client.player)) return false;
        // Yaw 0 faces +Z, toward the wall the ladders hang on, so holding forward presses into the
        // ladder column.
        client.player.setYRot(0.0F);
        client.player.setXRot(0.0F);
        client.options.keyJump.setDown(false);
        if (phase == 1) {
            // The baseline is taken once, on the first ready tick of each kind, and the climb is
            // measured from it.
            baseline = ClientSpacewalk.cabinFeet().y;
            ticks = 0;
            phase = 2;
        }
        if (phase == 2) {
            client.options.keyUp.setDown(true);
            client.options.keyShift.setDown(false);
            // After 70 ticks of forward input, the client must have risen at least 4 blocks, the
            // server at least 3.5, and the hull load must be at least 8. For example, a baseline
            // of 32.0 with feet now at 36.2 gives a client rise of 4.2.
            if (++ticks < 70) return false;
            double clientRise = ClientSpacewalk.cabinFeet().y - baseline;
            double serverRise = serverHeight - origin.getY();
            if (clientRise < 4.0 || serverRise < 3.5 || load < 8.0) {
                throw new IllegalStateException("Cannot climb accelerating hull: client rise=" + clientRise
                    + " server height=" + serverRise + " load=" + load);
            }
            StellarAscent.LOGGER.info("ACCELERATED LADDER CLIMB PASSED: {} client rise={} server height={} hull load={} m/s2",
                BLOCKS[kind], clientRise, serverRise, load);
            client.options.keyUp.setDown(false);
            client.options.keyShift.setDown(true);
            held = ClientSpacewalk.cabinFeet().y;
            ticks = 0;
            phase = 3;
        }
        if (phase == 3) {
            // After 20 ticks of sneaking, the feet may drift at most 0.35 blocks from the height
            // recorded when sneaking began.
            if (++ticks < 20) return false;
            if (Math.abs(ClientSpacewalk.cabinFeet().y - held) > 0.35) throw new IllegalStateException("Sneaking failed to hold accelerating ladder");
            try (NativeImage picture = Screenshot.takeScreenshot(client.getMainRenderTarget())) {
                picture.writeToFile(client.gameDirectory.toPath().resolve("ladder041-" + kind + ".png"));
            }
            client.options.keyShift.setDown(false);
            // Clearing ready and setting phase 4 hands control back to owner, which places the
            // next kind's ladders and reboards the player.
            ready = false;
            phase = 4;
            kind++;
            if (kind == BLOCKS.length) {
                StellarAscent.LOGGER.info("LADDER SHIP MOTION PASSED: all four ladder types climb against hull acceleration, server-confirmed heights and sneak hold");
                return true;
            }
        }
        return false;
    }

    private static void owner(Minecraft client) throws Exception {
        // Looks up the server-side player by the client's UUID. If the player is not present yet,
        // it returns and the next queued call retries.
        ServerPlayer player = client.getSingleplayerServer().getPlayerList().getPlayer(client.player.getUUID());
        if (player == null) return;
        ServerLevel level = player.serverLevel();
        long now = level.getGameTime();
        // On the first run only, this runs LadderOrientationValidation, builds the ship and starts
        // the burn. If the habitat lookup fails, it returns before ship is set, so this whole
        // block, orientation check included, repeats on the next call.
        if (ship == null) {
            LadderOrientationValidation.run(player);
            player.setGameMode(GameType.CREATIVE);
            player.getAbilities().flying = false;
            player.onUpdateAbilities();
            HugeWorldRuntime.Habitat habitat = HugeWorldRuntime.habitat(player);
            if (habitat == null) return;
            // The ship is allocated at the scene point 600 blocks above the player's body-frame
            // position, oriented with the habitat frame.
            Vector3d scene = habitat.frame().bodyToScene(habitat.bodyPoint(habitat.source(player.position()).above(600)));
            ship = (ServerSubLevel) SubLevelContainer.getContainer(level).allocateNewSubLevel(new Pose3d(
                scene, habitat.frame().bodyToSceneRotation(), new Vector3d(), new Vector3d(1.0)));
            ship.setName("Accelerating ladder test cabin");
            CompoundTag data = new CompoundTag();
            data.putUUID("StellarHugeShipWindow", HugeWorldRuntime.frameId(player));
            data.putInt("StellarAscentGravityOwner", UniverseTravel.planet(player));
            ship.setUserDataTag(data);
            SubLevelContainer.getContainer(level).addForceLoadTicket(ship, SubLevelLoadingTicketType.COMMAND_FORCED, Unit.INSTANCE);
            ChunkPos center = ship.getPlot().getCenterChunk();
            ship.getPlot().newEmptyChunk(center);
            // origin is the middle column of the plot's centre chunk at y 32. The loop builds an
            // iron box 5 wide and 15 tall around it, with a 3 by 3 air interior from y 0 to 12.
            origin = new BlockPos(center.getMinBlockX() + 8, 32, center.getMinBlockZ() + 8);
            for (int x = -2; x <= 2; x++) for (int y = -1; y <= 13; y++) for (int z = -2; z <= 2; z++) {
                boolean shell = Math.abs(x) == 2 || Math.abs(z) == 2 || y == -1 || y == 13;
                level.setBlock(origin.offset(x, y, z), shell ? Blocks.IRON_BLOCK.defaultBlockState() : Blocks.AIR.defaultBlockState(), 3);
            }
            // After the blocks are written, the plot bounds, mass data and physics pose are
            // rebuilt and the velocity is zeroed, all before HugeSpinValidation.ladderBurn is
            // applied.
            ship.getPlot().updateBoundingBox();
            ship.buildMassTracker();
            ship.updateMergedMassData(1.0F);
            PhysicsPipeline pipeline = SubLevelContainer.getContainer(level).physicsSystem().getPipeline();
            pipeline.teleport(ship, ship.logicalPose().position(), ship.logicalPose().orientation());
            pipeline.resetVelocity(ship);
            ship.updateLastPose();
            ship.forceUpdateGlobalBounds();
            HugeSpinValidation.ladderBurn(ship, new Vec3(0.0, 48.0, 0.0));
            // started anchors the 45-tick wait before the first ladders are placed.
            started = now;
            return;
        }
        // Force is sampled at the ladder column where the player stands, at z offset 1.35.
        load = RotatingCabin.force(ship, new Vec3(origin.getX() + 0.5, origin.getY() + 0.5, origin.getZ() + 1.35)).length();
        // Phase 4 means the previous ladder kind finished, so the next kind is placed and the climb restarts
        if (phase == 0 && now - started > 45 || phase == 4) {
            for (int y = 0; y < 12; y++) {
                // Twelve ladders from y 0 to 11 face NORTH with ROLL 0, so each one is backed by
                // the iron wall at z offset 2.
                BlockState state = BLOCKS[kind].defaultBlockState().setValue(LadderBlock.FACING, Direction.NORTH)
                    .setValue(MountableDeviceBlock.ROLL, 0);
                level.setBlock(origin.offset(0, y, 1), state, 3);
            }
            // The player is taken out of any ride or spacewalk, switched to survival so normal
            // ladder climbing applies, and made invulnerable. The player is then teleported to the
            // ladder base in world space and reattached to the ship with the ship's current linear
            // velocity.
            player.stopRiding();
            HugeSpacewalk.end(player);
            player.setGameMode(GameType.SURVIVAL);
            player.setInvulnerable(true);
            Vec3 destination = ship.logicalPose().transformPosition(new Vec3(origin.getX() + 0.5, origin.getY(), origin.getZ() + 1.35));
            TravelTeleport.move(player, destination.x, destination.y, destination.z, 0.0F, 0.0F);
            Vector3d velocity = RigidBodyHandle.of(ship).getLinearVelocity(new Vector3d());
            HugeSpacewalk.begin(player, ship, new Vec3(velocity.x, velocity.y, velocity.z),
                new Vec3(origin.getX() + 0.5, origin.getY(), origin.getZ() + 1.35));
            phase = 1;
            ready = true;
        }
        // Runs on every call after setup, so serverHeight keeps tracking the climb while the
        // client phases read it.
        Vec3 feet = HugeSpacewalk.passengerPoint(player, ship);
        if (feet != null) serverHeight = feet.y;
    }

    private static void validateModels(Minecraft client) {
        // The seeded random keeps quad selection repeatable. Side -1 asks for the unculled quads
        // with a null direction, and the six faces follow.
        int checked = 0;
        RandomSource random = RandomSource.create(1L);
        for (Block block : BLOCKS) {
            for (BlockState state : block.getStateDefinition().getPossibleStates()) {
                BakedModel model = client.getBlockRenderer().getBlockModel(state);
                int quads = 0;
                for (int side = -1; side < 6; side++) for (BakedQuad quad : model.getQuads(state, side < 0 ? null : Direction.from3DDataValue(side), random)) {
                    if (quad.getSprite().contents().name().getPath().contains("missing")) throw new IllegalStateException("Missing oriented ladder sprite: " + state);
                    quads++;
                }
                // A state fails if any sprite path or the particle icon path contains "missing",
                // or if all seven queries together return no quads.
                if (quads == 0 || model.getParticleIcon().contents().name().getPath().contains("missing")) {
                    throw new IllegalStateException("Missing oriented ladder model: " + state);
                }
                checked++;
            }
        }
        StellarAscent.LOGGER.info("LADDER MODELS PASSED: {} actual baked vanilla/Create states, all six mounts, four rung rotations and waterlogging without missing sprites", checked);
    }

    private LadderShipValidation() {
    }
}
