/*
 * Runs an in-game check of how the mod's devices respond to clicks, placing each device on the
 * ground of the player's habitat and then on a tilted ship sublevel. The client tick drives the
 * run: it queues one step at a time onto the integrated server thread and rethrows any failure
 * that step recorded. On the server, the first step sets the scene. Each later step tests one
 * device with connector placement on every face and hand, wrench rotation and ordinary block
 * placement, and one final step checks that an empty hand opens the PCR lab menu. The run ends
 * when the client sees the lab screen and closes it.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.physics.CabinInteraction;
import com.obrolio.stellarascent.world.genetics.GeneticsContent;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.simibubi.create.AllItems;
import com.simibubi.create.content.equipment.wrench.IWrenchable;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.ticket.SubLevelLoadingTicketType;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Unit;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.joml.Quaterniond;
import org.joml.Vector3d;

final class DeviceInteractionValidation {
    /**
     * Registry paths in the stellarascent namespace, tested twice each, selected by index modulo
     * the array length.
     */
    private static final String[] IDS = {
        "wireless_camera", "advanced_camera", "camera_monitor", "space_speedometer", "satellite",
        "asteroid_surveyor", "stellar_portal", "astral_flight_assist", "flight_brake", "stellar_beacon",
        "trailer", "redstone_timer", "time_warper", "solar_panel", "gravimeter", "oxygen_sensor",
        "creative_energy", "artificial_gravity_manipulator", "pcr_machine", "hybridiser", "lab_worktop",
        "thawing_block", "microscope", "starforge", "gas_tank", "creative_gas_tank", "oxygenator",
        "pressure_pump"
    };
    /**
     * Set by a failed server step and rethrown on the client tick, wrapped with the current index.
     */
    private static volatile Throwable failure;
    /**
     * Keeps the client from queuing a second server step while one is still pending.
     */
    private static volatile boolean busy;
    private static volatile boolean done;
    /**
     * Client ticks counted after the gating checks; they set the 100-tick warm-up, the 1800-tick
     * timeout and the 20-tick cadence of the final log.
     */
    private static int ticks;
    /**
     * Step counter: 0 to 2n-1 test devices, 2n tests the lab menu, and anything above finishes the
     * run.
     */
    private static int index;
    private static int checks;
    private static int rotations;
    /**
     * Client ticks spent waiting for the lab screen after the server reported success.
     */
    private static int menuWait;
    /**
     * Server game time of the last step, starting at -1 so the first tick always qualifies.
     */
    private static long last = -1L;
    private static BlockPos ground;
    private static BlockPos aboard;
    private static ServerSubLevel ship;
    private static HugeWorldRuntime.Habitat habitat;

    /**
     * Returns true only on the tick it closes the lab screen, which marks the run complete;
     * otherwise returns false.
     */
    static boolean tick(Minecraft mc) {
        if (failure != null) throw new IllegalStateException("Device interaction " + index, failure);
        // No ticks are counted, and no steps run, while there is no player, the huge world is not
        // local, or the player is entering the universe.
        if (mc.player == null || !ClientHugeWorld.local() || ClientUniverse.entering()) return false;
        // Keeps the integrated server running when the window loses focus, since a paused game
        // would stall the server steps.
        mc.options.pauseOnLostFocus = false;
        if (++ticks > 1800) throw new IllegalStateException("Device interaction timeout");
        if (done) {
            if (mc.screen != null && mc.screen.getClass().getSimpleName().equals("LabScreen")) {
                mc.screen.onClose();
                return true;
            }
            // After done, the lab screen must arrive within 99 client ticks or the run fails.
            check(++menuWait < 100, "Empty-hand laboratory menu did not reach client: " + mc.screen);
            return false;
        }
        if (!busy) {
            busy = true;
            var id = mc.player.getUUID();
            // The UUID is captured so the task can look up the server-side player on the server
            // thread; the finally clause clears busy even after a failure.
            mc.getSingleplayerServer().execute(() -> {
                try {
                    owner(mc.getSingleplayerServer().getPlayerList().getPlayer(id));
                } catch (Throwable error) {
                    failure = error;
                } finally {
                    busy = false;
                }
            });
        }
        return false;
    }

    private static void owner(ServerPlayer player) throws Exception {
        // Returning early leaves all state unchanged, so the same step is retried on a later tick.
        if (player == null || ticks < 100) return;
        var level = player.serverLevel();
        // At most one step per server game tick.
        if (last == level.getGameTime()) return;
        last = level.getGameTime();
        // Setup happens in one step while ground is unset; if no habitat is found yet, ground
        // stays null and setup is retried.
        if (ground == null) {
            habitat = HugeWorldRuntime.habitat(player);
            if (habitat == null) return;
            player.setGameMode(GameType.CREATIVE);
            player.getAbilities().flying = true;
            player.onUpdateAbilities();
            ground = habitat.plot(habitat.source(player.position()).above(7));
            // Clears a 5x5x5 cube, offsets -2 to 2, around the ground test position.
            habitat.scene().prepareArrival(() -> {
                for (int x = -2; x <= 2; x++)
                    for (int y = -2; y <= 2; y++)
                        for (int z = -2; z <= 2; z++)
                            level.setBlock(ground.offset(x, y, z), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            });
            // The ship is placed 8, 8, 0 blocks from the ground point, converted through the
            // habitat frame into scene coordinates.
            var at = habitat.frame().bodyToScene(habitat.bodyPoint(habitat.source(player.position()).above(7).offset(8, 8, 0)));
            var container = SubLevelContainer.getContainer(level);
            // The orientation is the habitat body's orientation turned by small X, Y and Z angles,
            // so the ship is tilted against the ground.
            ship = (ServerSubLevel) container.allocateNewSubLevel(new Pose3d(at,
                new Quaterniond(habitat.scene().body().logicalPose().orientation()).rotateXYZ(.17, .21, .13),
                new Vector3d(), new Vector3d(1)));
            container.addForceLoadTicket(ship, SubLevelLoadingTicketType.COMMAND_FORCED, Unit.INSTANCE);
            var chunk = ship.getPlot().getCenterChunk();
            ship.getPlot().newEmptyChunk(chunk);
            // Aboard sits at the horizontal middle of the ship's center chunk at y 40, with a 3x3
            // iron floor three blocks below it.
            aboard = new BlockPos(chunk.getMinBlockX() + 8, 40, chunk.getMinBlockZ() + 8);
            for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++)
                level.setBlock(aboard.offset(x, -3, z), Blocks.IRON_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
            // Bounds and mass data are refreshed after the floor is placed, so the sublevel
            // reflects the blocks it now holds.
            ship.getPlot().updateBoundingBox();
            ship.buildMassTracker();
            ship.updateMergedMassData(1);
            CompoundTag tag = new CompoundTag();
            tag.putUUID("StellarHugeShipWindow", habitat.id());
            tag.putInt("StellarAscentGravityOwner", habitat.planet());
            ship.setUserDataTag(tag);
            return;
        }
        // With 28 ids, indices 0 to 27 test on the ground and 28 to 55 aboard the ship; for
        // example, index 30 tests IDS[2] on the ship.
        if (index < IDS.length * 2) {
            Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.parse("stellarascent:" + IDS[index % IDS.length]));
            check(block != Blocks.AIR, "Missing device");
            boolean moving = index >= IDS.length;
            BlockPos pos = moving ? aboard : ground;
            var owner = moving ? ship : habitat.scene().body();
            level.setBlock(pos, block.defaultBlockState(), Block.UPDATE_ALL);
            BlockEntity be = level.getBlockEntity(pos);
            // The viewpoint is one block up and two toward +z from the device center, mapped
            // through the owner's pose, so on the ship it follows the tilt.
            Vec3 eye = owner.logicalPose().transformPosition(Vec3.atCenterOf(pos).add(0, 1, 2));
            player.teleportTo(eye.x, eye.y, eye.z);
            player.setShiftKeyDown(false);
            Item connector = BuiltInRegistries.ITEM.get(ResourceLocation.parse("create_new_age:electrical_connector"));
            check(connector instanceof BlockItem, "Actual optional connector missing");
            // Six faces and two hands give 12 connector placements per device per location, 672
            // over a full run.
            for (Direction face : Direction.values()) {
                for (InteractionHand hand : InteractionHand.values()) {
                    BlockPos destination = pos.relative(face);
                    // Clearing the destination and both hands first ensures only the chosen hand
                    // holds a connector and nothing blocks the placement.
                    level.removeBlock(destination, false);
                    player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
                    player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
                    player.setItemInHand(hand, new ItemStack(connector));
                    // The hit point is the center of the clicked face: block center plus half the
                    // face normal.
                    BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos)
                            .add(Vec3.atLowerCornerOf(face.getNormal()).scale(.5)), face, pos, false);
                    if (hand == InteractionHand.OFF_HAND) {
                        // The empty main hand must not claim the click before the offhand connector is used.
                        var probe = new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, pos, hit);
                        NeoForge.EVENT_BUS.post(probe);
                        check(!probe.isCanceled() && probe.getUseBlock() == net.neoforged.neoforge.common.util.TriState.FALSE,
                            "Empty main hand intercepted offhand connector: " + block);
                    }
                    // The use goes through CabinInteraction.runAuthorized with the block's owner,
                    // either the habitat body or the ship.
                    CabinInteraction.runAuthorized(owner, () -> player.gameMode.useItemOn(
                        player, level, player.getItemInHand(hand), hand, hit));
                    check(level.getBlockState(destination).getBlock() == ((BlockItem) connector).getBlock(),
                        "Connector placement intercepted: " + IDS[index % IDS.length] + " " + face + " " + hand + " ship=" + moving + " destination=" + level.getBlockState(destination));
                    // Comparing the block entity by identity proves the device entity was not
                    // replaced by the click.
                    check(level.getBlockEntity(pos) == be, "Placement changed device entity");
                    check(player.containerMenu == player.inventoryMenu, "Connector opened container menu");
                    // Ticks the new connector's block entity once, beside the device, before it is
                    // removed.
                    initialize(level.getBlockEntity(destination));
                    level.removeBlock(destination, false);
                    checks++;
                }
            }
            // A non-wrenchable block leaves the loop at once; otherwise each hand gets its own
            // wrench attempt.
            for (var hand : InteractionHand.values()) {
                if (!(block instanceof IWrenchable)) break;
                player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
                player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
                player.setItemInHand(hand, new ItemStack(AllItems.WRENCH.get()));
                // Before is captured again for each hand, so the second hand must rotate the block
                // again, starting from the first hand's result.
                var before = level.getBlockState(pos);
                for (Direction face : Direction.values()) {
                    BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), face, pos, false);
                    CabinInteraction.runAuthorized(owner, () -> player.gameMode.useItemOn(
                        player, level, player.getItemInHand(hand), hand, hit));
                    // Stops at the first face whose click changes the block state.
                    if (!level.getBlockState(pos).equals(before)) break;
                }
                check(!level.getBlockState(pos).equals(before), "Wrench did not rotate " + block + " " + hand);
                check(level.getBlockEntity(pos) == be, "Wrench reset device entity");
                // Counted per hand, so each wrenchable device adds two rotations per location.
                rotations++;
            }
            // A stone block clicked on the top face should be placed above the device; if the
            // device takes the click, for example to open a menu, no stone appears.
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Blocks.STONE));
            player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
            BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos).add(0, 1, 0), Direction.UP, pos, false);
            CabinInteraction.runAuthorized(owner, () -> player.gameMode.useItemOn(
                player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND, hit));
            check(level.getBlockState(pos.above()).is(Blocks.STONE), "Ordinary building item opened menu: " + block);
            // Both blocks are removed so the next step starts from cleared positions.
            level.removeBlock(pos.above(), false);
            level.removeBlock(pos, false);
            index++;
            return;
        }
        // With empty hands, clicking a freshly placed PCR block must open a container menu other
        // than the inventory.
        if (index == IDS.length * 2) {
            Vec3 eye = habitat.scene().body().logicalPose()
                .transformPosition(Vec3.atCenterOf(ground).add(0, 1, 2));
            player.teleportTo(eye.x, eye.y, eye.z);
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
            level.setBlock(ground, GeneticsContent.PCR.get().defaultBlockState(), Block.UPDATE_ALL);
            BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(ground), Direction.UP, ground, false);
            CabinInteraction.runAuthorized(habitat.scene().body(), () -> player.gameMode.useItemOn(
                player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND, hit));
            check(player.containerMenu != player.inventoryMenu, "Empty hand failed to open lab menu");
            index++;
            return;
        }
        // Ticks is the client counter read on the server thread; success is logged when it reaches
        // a multiple of 20, and done makes the client wait for the lab screen.
        if (ticks % 20 == 0) {
            StellarAscent.LOGGER.info(
                "DEVICE INTERACTIONS PASSED: devices={} connectorPlacements={} wrenchRotations={} groundAndTiltedNativeShip=true allSixFaces=true bothHands=true preservedBlockEntities=true ordinaryBlocks=true emptyHandMenu=true",
                IDS.length, checks, rotations);
            done = true;
        }
    }

    /**
     * Runs the block entity's server ticker once if its block supplies one; the block must
     * implement EntityBlock.
     */
    private static void initialize(BlockEntity be) {
        Level level = be.getLevel();
        var state = be.getBlockState();
        // The unchecked cast to BlockEntityType<BlockEntity> lets the entity's own type be passed
        // to getTicker.
        var ticker = ((EntityBlock) state.getBlock()).getTicker(level, state, (net.minecraft.world.level.block.entity.BlockEntityType<BlockEntity>) be.getType());
        if (ticker != null) ticker.tick(level, be.getBlockPos(), state, be);
    }

    /**
     * Throws with the given message when the condition is false; inside a server step the throw
     * reaches failure.
     */
    private static void check(boolean value, String message) {
        if (!value) throw new IllegalStateException(message);
    }

    private DeviceInteractionValidation() {}
}
