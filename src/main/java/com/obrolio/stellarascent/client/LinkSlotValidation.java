/*
 * Runs an in-game check of redstone link frequency slots and a handheld linked controller on a
 * rotated physics sub-level, with the work split between the client tick and the integrated
 * server. The client calls tick on each tick and posts at most one owner task at a time to the
 * server thread. Both sides advance one shared phase number, so each step waits for the other
 * side's step. The server builds the ship, places a receiver for each of 24 face, slot and hand
 * cases, and checks the frequencies that result; the client aims a ship-aware pick ray at the slot
 * and performs the real item use. After that, vector thruster slots are checked on the server,
 * then controller bind and input packets go from the client while the server checks the received
 * signal, including on a second ship that must stay unpowered.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.physics.CabinInteraction;
import com.obrolio.stellarascent.physics.ContraptionControlChannels;
import com.obrolio.stellarascent.physics.MovingControllerInput;
import com.obrolio.stellarascent.world.huge.HugeWorldRuntime;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.AllItems;
import com.simibubi.create.content.redstone.link.LinkBehaviour;
import com.simibubi.create.content.redstone.link.RedstoneLinkBlock;
import com.simibubi.create.content.redstone.link.RedstoneLinkBlockEntity;
import com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler;
import com.simibubi.create.content.redstone.link.controller.LinkedControllerBindPacket;
import com.simibubi.create.content.redstone.link.controller.LinkedControllerInputPacket;
import com.simibubi.create.content.redstone.link.controller.LinkedControllerItem;
import com.simibubi.create.foundation.blockEntity.behaviour.ValueBoxTransform;
import com.simibubi.create.foundation.utility.RaycastHelper;

import dev.propulsionteam.propulsionsimulated.content.thruster.vector_thruster.VectorRedstoneLinkBehaviour;
import dev.propulsionteam.propulsionsimulated.content.thruster.vector_thruster.VectorThrusterBlockEntity;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.ticket.SubLevelLoadingTicketType;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision.EntityMovementExtension;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.simulated_team.simulated.content.physics_staff.PhysicsStaffServerHandler;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.createmod.catnip.data.Couple;
import net.createmod.catnip.platform.CatnipServices;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Unit;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Static-only state machine. Phase 1, 6, 8, 10, 12 and 16 are client steps and every other phase
 * belongs to owner on the server. A step advances only when its own side sees the matching phase,
 * so the two threads take turns without locks beyond the volatile fields.
 */
final class LinkSlotValidation {
    // Volatile: written by the server thread and read by the client tick.
    private static volatile Throwable failure;
    /**
     * Set before a server task is posted and cleared in its finally block, so at most one owner
     * call is queued at any time, even when a call throws.
     */
    private static volatile boolean busy;
    /**
     * Set only after the last offhand controller check passes; from then on, tick returns true.
     */
    private static volatile boolean done;
    private static volatile int phase;
    /**
     * Case number from 0 to 23. It encodes the slot (parity), the hand (bit 1) and the face (index
     * / 4), so the 24 cases cover 6 faces × 2 slots × 2 hands.
     */
    private static volatile int index;
    /**
     * Counts client ticks after the player and local world are ready. It gates the first server
     * work at 100 and limits the whole run to 1600.
     */
    private static int ticks;
    /**
     * Counts cases where the plain world-space raycast from the player's look failed to land on
     * the intended slot of the receiver; at least 20 of 24 are required.
     */
    private static int legacyMisses;
    private static int vectorChecks;
    /**
     * Server game time when the current phase began; phases wait on now - since before acting or
     * use it as a timeout.
     */
    private static long since;
    private static ServerSubLevel ship;
    private static BlockPos link;
    private static BlockPos vector;
    /**
     * Receiver on the second ship, which shares the frequencies but has its own control scope and
     * must never be powered by the controller.
     */
    private static BlockPos otherLink;
    /**
     * Control scope stored in the test ship's userdata in phase 5, and compared with the scope
     * resolved at the player's position.
     */
    private static UUID scope;

    private static boolean first() {
        // Even cases use the first frequency slot, odd cases the second.
        return index % 2 == 0;
    }

    private static InteractionHand hand() {
        // index % 4 of 0 or 1 selects the main hand and 2 or 3 the offhand; e.g. index 13 gives 13
        // % 4 = 1, the main hand.
        return index % 4 < 2 ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
    }

    private static Direction facing() {
        // index / 4 runs from 0 to 5 across Direction.values(), so each face gets four cases; e.g.
        // index 13 gives 13 / 4 = 3, the fourth direction.
        return Direction.values()[index / 4];
    }

    private static Item item() {
        // Diamond for the first slot and emerald for the second, so the server can tell which slot
        // the use actually changed.
        return first() ? Items.DIAMOND : Items.EMERALD;
    }

    /**
     * Called once per client tick; returns true only when all phases have passed and throws on a
     * stored server failure or on timeout.
     */
    static boolean tick(Minecraft mc) {
        // Rethrows a server-side failure on the client thread, wrapped with the case and phase
        // that were current when it surfaced.
        if (failure != null) throw new IllegalStateException("Link slot case " + index + " phase " + phase, failure);
        if (done) return true;
        // Waits without counting ticks until a player exists, the local huge world is active and
        // no universe transition is running.
        if (mc.player == null || !ClientHugeWorld.local() || ClientUniverse.entering()) return false;
        // Keeps the integrated server ticking when the game window loses focus; otherwise the
        // server phases would stall.
        mc.options.pauseOnLostFocus = false;
        if (++ticks > 1600) throw new IllegalStateException("Link slot fixture timeout " + index + "/" + phase);
        // All server reads, queued commands and mutations must be posted; this
        // client thread only reads replicated block entities and sends packets.
        if (!busy) {
            busy = true;
            UUID id = mc.player.getUUID();
            // Server reads and writes happen inside this posted task; the player is looked up
            // again by UUID on the server thread.
            mc.getSingleplayerServer().execute(() -> {
                try {
                    owner(mc.getSingleplayerServer().getPlayerList().getPlayer(id));
                } catch (Throwable t) {
                    failure = t;
                } finally {
                    busy = false;
                }
            });
        }
        // The server gives the controller in phase 5; binding waits until the replicated main-hand
        // stack shows it on the client.
        if (phase == 6 && AllItems.LINKED_CONTROLLER.isIn(mc.player.getMainHandItem())) {
            // Binds controller button 0 to the receiver position, which on the server copies the
            // receiver's diamond/emerald frequencies into the controller (checked in phase 7).
            CatnipServices.NETWORK.sendToServer(new LinkedControllerBindPacket(0, link));
            phase = 7;
            return false;
        }
        // Sends button 0 as pressed in phases 8, 12 and 16 and as released in phase 10, then moves
        // to the odd phase that the server checks after a delay. Phase 12 to 14 deliberately never
        // sends a release.
        if (phase == 8 || phase == 10 || phase == 12 || phase == 16) {
            boolean press = phase != 10;
            CatnipServices.NETWORK.sendToServer(new LinkedControllerInputPacket(List.of(0), press));
            phase++;
            return false;
        }
        // Beyond this point only phase 1, the client use of the current case, is handled.
        if (phase != 1) return false;
        // Waits until the ship sub-level has reached the client; the ship field is already set
        // because phase 1 is only reached after the server built it.
        if (!(SubLevelContainer.getContainer(mc.level).getSubLevel(ship.getUniqueId()) instanceof ClientSubLevel body)) return false;
        // Waits until the replicated receiver exists and faces this case's direction, since the
        // server rebuilds it for every case.
        if (!(mc.level.getBlockEntity(link) instanceof RedstoneLinkBlockEntity be) || be.getBlockState().getValue(RedstoneLinkBlock.FACING) != facing()) return false;
        LinkBehaviour behaviour = be.getBehaviour(LinkBehaviour.TYPE);
        if (behaviour == null) return false;
        try {
            // Slot centre in the ship's plot coordinates: the slot's local offset plus the block
            // corner.
            Vec3 point = slot(behaviour, first()).getLocalOffset(mc.level, link, be.getBlockState()).add(Vec3.atLowerCornerOf(link));
            Pose3d pose = new Pose3d(body.renderPose(1));
            // Eye is two blocks out from the slot along the face normal, transformed to world
            // space by the client render pose, so the ray crosses the ship's rotation as a
            // player's would.
            Vec3 eye = pose.transformPosition(point.add(Vec3.atLowerCornerOf(facing().getNormal()).scale(2)));
            Vec3 target = pose.transformPosition(point);
            PlanetPickRay ray = ShipClientRay.capture(new PlanetPickRay(eye, target.subtract(eye).normalize()), 1f);
            ShipClientRay.Hit hit = ShipClientRay.trace(mc.player, ray, 5, 1f);
            // The ship-aware trace, with a reach of 5, must hit the receiver and land inside the
            // case's slot box, not just on the block.
            require(hit != null && hit.result().getBlockPos().equals(link), "camera ray missed receiver " + hit);
            require(behaviour.testHit(first(), hit.result().getLocation()), "actual visible slot did not match ray " + first() + " " + facing() + " point=" + hit.result().getLocation() + " centre=" + point);

            Camera camera = mc.gameRenderer.getMainCamera();
            // Finds the camera's pick-ray field by its name suffix and its PlanetPickRay type, so
            // the item use below sees the prepared ray instead of the camera's own.
            Field field = Arrays.stream(camera.getClass().getDeclaredFields()).filter(f -> f.getName().endsWith("$ray") && f.getType() == PlanetPickRay.class).findFirst().orElseThrow();
            field.setAccessible(true);
            Object old = field.get(camera);
            HitResult oldHit = mc.hitResult;
            try {
                // The ray and hit result are swapped in only for the use call and restored in the
                // finally block, so later frames are not left aimed at the test slot.
                field.set(camera, ray);
                mc.hitResult = hit.result();
                mc.setScreen(null);
                // Both hands are cleared first so only the case's hand holds an item; four items
                // let the server check that none were consumed.
                mc.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
                mc.player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
                mc.player.setItemInHand(hand(), new ItemStack(item(), 4));
                // Fixed angles, the same ones the server sets in phase 3; they are not derived
                // from the ray, so the use has to be resolved through the swapped-in ray and hit.
                mc.player.setYRot(137);
                mc.player.setXRot(-73);
                // Real client interaction path; it sends the use packet that the server checks in
                // phase 2.
                InteractionResult result = mc.gameMode.useItemOn(mc.player, hand(), hit.result());
                require(result.consumesAction(), "client failed to select frequency slot: " + result);
                phase = 2;
            } finally {
                field.set(camera, old);
                mc.hitResult = oldHit;
            }
            return false;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void owner(ServerPlayer p) throws Exception {
        // Does nothing until a player exists and the client has counted 100 ticks, giving the
        // world time to settle.
        if (p == null || ticks < 100) return;
        ServerLevel level = p.serverLevel();
        long now = level.getGameTime();
        if (ship == null) {
            // The ship is tied to the player's habitat; without one the build retries on the next
            // posted call.
            HugeWorldRuntime.Habitat h = HugeWorldRuntime.habitat(p);
            if (h == null) return;
            p.setGameMode(GameType.CREATIVE);
            p.server.getCommands().performPrefixedCommand(p.createCommandSourceStack().withPermission(4), "spaceflight build");
            ServerSubLevelContainer c = SubLevelContainer.getContainer(level);
            // Sub-level placed 20 blocks east and 2500 above the player with a non-trivial
            // rotation on all three axes, so slot maths that ignores rotation or altitude would
            // fail.
            ship = (ServerSubLevel) c.allocateNewSubLevel(new Pose3d(new Vector3d(p.getX() + 20, p.getY() + 2500, p.getZ()), new Quaterniond().rotationXYZ(.43, .61, .32), new Vector3d(), new Vector3d(1)));
            // The force-load ticket keeps the sub-level loaded while the player is teleported
            // around it.
            c.addForceLoadTicket(ship, SubLevelLoadingTicketType.COMMAND_FORCED, Unit.INSTANCE);
            // The userdata tag is set before any block is placed on the ship.
            CompoundTag tag = new CompoundTag();
            tag.putUUID("StellarHugeShipWindow", h.id());
            tag.putInt("StellarAscentGravityOwner", h.planet());
            ship.setUserDataTag(tag);
            ChunkPos chunk = ship.getPlot().getCenterChunk();
            ship.getPlot().newEmptyChunk(chunk);
            // Receiver position in the middle of the new empty centre chunk at plot height 40; the
            // thruster sits four blocks east of it.
            link = new BlockPos(chunk.getMinBlockX() + 8, 40, chunk.getMinBlockZ() + 8);
            vector = link.offset(4, 0, 0);
            // Rotation point at the receiver's block centre, so the ship turns about the block
            // under test.
            ship.logicalPose().rotationPoint().set(link.getX() + .5, link.getY() + .5, link.getZ() + .5);
            // Iron floor three blocks below, 9 by 7 blocks, spanning x from -3 to +5 so it also
            // reaches under the thruster at +4.
            for (int x = -3; x <= 5; x++) for (int z = -3; z <= 3; z++) level.setBlock(link.offset(x, -3, z), Blocks.IRON_BLOCK.defaultBlockState(), 3);
            level.setBlock(vector, BuiltInRegistries.BLOCK.get(ResourceLocation.parse("createpropulsion:vector_thruster")).defaultBlockState(), 3);
            // Bounds and mass data are refreshed after the blocks are placed; the sub-level needs
            // them to simulate.
            ship.getPlot().updateBoundingBox();
            ship.buildMassTracker();
            ship.updateMergedMassData(1);
            since = now;
            phase = 3;
            return;
        }
        // Each case starts more than 15 game ticks after the previous case passed, or after the
        // build.
        if (phase == 3 && now - since > 15) {
            if (index == 0) {
                // Lock the test ship with the physics staff on the first case.
                PhysicsStaffServerHandler staff = PhysicsStaffServerHandler.get(level);
                if (!staff.isLocked(ship)) staff.toggleLock(ship.getUniqueId());
            }
            // Clears the receiver and its six neighbours, then puts one iron support behind the
            // new facing; flag 3 both updates neighbours and sends the change to clients.
            level.removeBlock(link, false);
            for (Direction d : Direction.values()) level.removeBlock(link.relative(d), false);
            level.setBlock(link.relative(facing().getOpposite()), Blocks.IRON_BLOCK.defaultBlockState(), 3);
            level.setBlock(link, AllBlocks.REDSTONE_LINK.getDefaultState().setValue(RedstoneLinkBlock.FACING, facing()).setValue(RedstoneLinkBlock.RECEIVER, true), 3);
            RedstoneLinkBlockEntity be = (RedstoneLinkBlockEntity) level.getBlockEntity(link);
            // Must come before setFrequency, because loading empty data after it would reset the
            // slots.
            initializeLink(be);
            LinkBehaviour behaviour = be.getBehaviour(LinkBehaviour.TYPE);
            // The other slot holds sticks, so phase 2 can prove that the use changed only the
            // targeted slot.
            behaviour.setFrequency(!first(), new ItemStack(Items.STICK));
            Vec3 point = slot(behaviour, first()).getLocalOffset(level, link, be.getBlockState()).add(Vec3.atLowerCornerOf(link));
            // Same eye as the client computes, two blocks out along the face normal, here using
            // the server's logical pose.
            Vec3 eye = ship.logicalPose().transformPosition(point.add(Vec3.atLowerCornerOf(facing().getNormal()).scale(2)));
            // Teleport target is the eye minus eye height, so the player's eyes sit exactly at the
            // computed point.
            p.teleportTo(eye.x, eye.y - p.getEyeHeight(), eye.z);
            p.setDeltaMovement(Vec3.ZERO);
            p.setShiftKeyDown(false);
            p.setYRot(137);
            p.setXRot(-73);
            p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            p.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
            p.setItemInHand(hand(), new ItemStack(item(), 4));
            // Pushes the new hand contents to the client before the client step uses them.
            p.inventoryMenu.broadcastChanges();
            BlockHitResult old = RaycastHelper.rayTraceRange(level, p, 10);
            // Legacy check: a plain raycast from the player's look counts as a miss when it hits
            // nothing, another block, or the wrong slot box.
            if (old == null || old.getType() != HitResult.Type.BLOCK || !old.getBlockPos().equals(link) || !behaviour.testHit(first(), old.getLocation())) legacyMisses++;
            since = now;
            phase = 4;
            return;
        }
        // Waits more than 12 more ticks so the teleport, the inventory and the rebuilt receiver
        // replicate before the client acts.
        if (phase == 4 && now - since > 12) {
            since = now;
            phase = 1;
            return;
        }
        if (phase == 2) {
            RedstoneLinkBlockEntity be = (RedstoneLinkBlockEntity) level.getBlockEntity(link);
            LinkBehaviour b = be.getBehaviour(LinkBehaviour.TYPE);
            // Reads the frequency of the slot this case targeted; the first slot is getFirst and
            // the second is getSecond.
            RedstoneLinkNetworkHandler.Frequency selected = first() ? b.getNetworkKey().getFirst() : b.getNetworkKey().getSecond();
            if (!selected.getStack().is(item())) {
                // Keeps polling while the item has not arrived; fails after 100 ticks since the
                // client step was released.
                require(now - since < 100, "server did not set selected slot " + index + ": " + selected.getStack());
                return;
            }
            require((first() ? b.getNetworkKey().getSecond() : b.getNetworkKey().getFirst()).getStack().is(Items.STICK), "other frequency slot changed");
            // Held count must still be 4, so setting a frequency copies the item without taking
            // it.
            require(p.getItemInHand(hand()).getCount() == 4, "frequency consumed held items");
            StellarAscent.LOGGER.info("LINK SLOT CASE PASSED: face={} first={} hand={} server frequency={}", facing(), first(), hand(), selected.getStack());
            // Moves to the next case with the same ship; after case 23, index stays 24 and the
            // vector and controller checks follow.
            if (++index < 24) {
                since = now;
                phase = 3;
                return;
            }
            require(legacyMisses >= 20, "did not reproduce misaligned secondary rays: " + legacyMisses);
            vector(level, p);
            phase = 5;
            since = now;
            StellarAscent.LOGGER.info("LINK SLOT CLIENT PASSED: 24 normal network interactions, six faces, both slots, both hands, rotated native ship at space altitude; legacy secondary ray misses={}; vector slot checks={}", legacyMisses, vectorChecks);
        }
        // Controller phases run from the same posted call, including right after phase 2 moves to
        // phase 5.
        if (phase >= 5) controller(p, now);
    }

    private static void initializeLink(RedstoneLinkBlockEntity be) {
        // Load empty data, tick once and sync so the receiver behaviour is live.
        be.loadWithComponents(new CompoundTag(), be.getLevel().registryAccess());
        be.tick();
        be.sendData();
    }

    /**
     * Server half of the controller test. Each checked phase waits a fixed number of ticks after
     * the client's packet, then checks signal strength: 15 for powered and 0 for off.
     */
    private static void controller(ServerPlayer p, long now) {
        ServerLevel level = p.serverLevel();
        if (phase == 5) {
            // A fresh scope on the ship is what links the held controller to this ship's radio
            // circuit.
            scope = UUID.randomUUID();
            ship.getUserDataTag().putUUID("StellarControlScope", scope);
            LinkBehaviour b = ((RedstoneLinkBlockEntity) level.getBlockEntity(link)).getBehaviour(LinkBehaviour.TYPE);
            // Receiver frequencies are set explicitly, replacing what the last slot case left, so
            // the bind in phase 6 copies a known pair.
            b.setFrequency(true, new ItemStack(Items.DIAMOND));
            b.setFrequency(false, new ItemStack(Items.EMERALD));
            // Player stands one block above and one south of the receiver centre, in world space.
            Vec3 eye = ship.logicalPose().transformPosition(Vec3.atCenterOf(link).add(0, 1, 1));
            p.teleportTo(eye.x, eye.y - p.getEyeHeight(), eye.z);
            p.setDeltaMovement(Vec3.ZERO);
            ((EntityMovementExtension) p).sable$setTrackingSubLevel(null);
            // This test covers an ordinary holder in creative flight, without
            // a cabin lease or sub-level tracking.
            require(CabinInteraction.view(p) == null, "controller test needs ordinary creative flight without a cabin lease");
            // The scope resolved at the player's position must be the ship's new scope, so control
            // works from being near the ship alone.
            require(scope.equals(ContraptionControlChannels.scope(level, MovingControllerInput.position(p))), "controller lost containing ship radio scope");

            ServerSubLevelContainer c = SubLevelContainer.getContainer(level);
            // Second sub-level 25 blocks east of the player, unrotated, with the same tag but a
            // different scope and a receiver on the same diamond/emerald frequencies.
            ServerSubLevel other = (ServerSubLevel) c.allocateNewSubLevel(new Pose3d(new Vector3d(eye.x + 25, eye.y, eye.z), new Quaterniond(), new Vector3d(), new Vector3d(1)));
            CompoundTag tag = ship.getUserDataTag().copy();
            tag.putUUID("StellarControlScope", UUID.randomUUID());
            other.setUserDataTag(tag);
            c.addForceLoadTicket(other, SubLevelLoadingTicketType.COMMAND_FORCED, Unit.INSTANCE);
            ChunkPos chunk = other.getPlot().getCenterChunk();
            other.getPlot().newEmptyChunk(chunk);
            otherLink = new BlockPos(chunk.getMinBlockX() + 8, 40, chunk.getMinBlockZ() + 8);
            other.logicalPose().rotationPoint().set(otherLink.getX() + .5, otherLink.getY() + .5, otherLink.getZ() + .5);
            level.setBlock(otherLink.below(), Blocks.IRON_BLOCK.defaultBlockState(), 3);
            level.setBlock(otherLink, AllBlocks.REDSTONE_LINK.getDefaultState().setValue(RedstoneLinkBlock.FACING, Direction.UP).setValue(RedstoneLinkBlock.RECEIVER, true), 3);
            RedstoneLinkBlockEntity clone = (RedstoneLinkBlockEntity) level.getBlockEntity(otherLink);
            initializeLink(clone);
            clone.getBehaviour(LinkBehaviour.TYPE).setFrequency(true, new ItemStack(Items.DIAMOND));
            clone.getBehaviour(LinkBehaviour.TYPE).setFrequency(false, new ItemStack(Items.EMERALD));
            other.getPlot().updateBoundingBox();
            other.buildMassTracker();
            other.updateMergedMassData(1);

            // Controller in the main hand and empty offhand; the client sends the bind once it
            // sees this stack.
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(AllItems.LINKED_CONTROLLER.get()));
            p.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
            p.inventoryMenu.broadcastChanges();
            since = now;
            phase = 6;
            return;
        }
        if (phase == 7) {
            // Reads the frequencies bound to button 0 of the held controller; it must be diamond
            // first and emerald second within 100 ticks.
            Couple<RedstoneLinkNetworkHandler.Frequency> key = LinkedControllerItem.toFrequency(p.getMainHandItem(), 0);
            if (key.getFirst().getStack().is(Items.DIAMOND) && key.getSecond().getStack().is(Items.EMERALD)) {
                since = now;
                phase = 8;
            } else require(now - since < 100, "controller pairing packet failed");
            return;
        }
        RedstoneLinkBlockEntity receiver = (RedstoneLinkBlockEntity) level.getBlockEntity(link);
        RedstoneLinkBlockEntity clone = (RedstoneLinkBlockEntity) level.getBlockEntity(otherLink);
        // More than 8 ticks after the press: the ship receiver must be fully powered and the other
        // ship's receiver must stay off.
        if (phase == 9 && now - since > 8) {
            require(receiver.getReceivedSignal() == 15, "handheld press did not power receiver: " + receiver.getReceivedSignal());
            require(clone.getReceivedSignal() == 0, "controller leaked to a separate library circuit");
            since = now;
            phase = 10;
            return;
        }
        if (phase == 11 && now - since > 8) {
            require(receiver.getReceivedSignal() == 0, "controller release latched signal");
            since = now;
            phase = 12;
            return;
        }
        if (phase == 13 && now - since > 8) {
            require(receiver.getReceivedSignal() == 15, "controller repress failed");
            since = now;
            phase = 14;
            return;
        }
        // Phase 13 pressed again with no release; after more than 45 ticks the signal must have
        // dropped on its own. The controller then moves to the offhand for the last press.
        if (phase == 14 && now - since > 45) {
            require(receiver.getReceivedSignal() == 0, "lost controller input did not expire");
            p.setItemInHand(InteractionHand.OFF_HAND, p.getMainHandItem());
            p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            p.inventoryMenu.broadcastChanges();
            since = now;
            phase = 15;
            return;
        }
        // Waits more than 12 ticks so the hand swap replicates before the client sends the offhand
        // press.
        if (phase == 15 && now - since > 12) {
            since = now;
            phase = 16;
            return;
        }
        if (phase == 17 && now - since > 8) {
            require(receiver.getReceivedSignal() == 15, "offhand controller press failed");
            require(clone.getReceivedSignal() == 0, "offhand input leaked to other craft");
            since = now;
            phase = 18;
            return;
        }
        if (phase == 18 && now - since > 45) {
            require(receiver.getReceivedSignal() == 0, "offhand controller did not expire");
            done = true;
            StellarAscent.LOGGER.info("HANDHELD CONTROLLER PASSED: real binding and input packets, main/offhand press, release, repress, native timeout, ship circuit retained without cabin/tracking, independent cloned circuit stayed off");
        }
    }

    /**
     * Reads the private firstSlot or secondSlot field of LinkBehaviour by reflection; a missing
     * field throws NoSuchFieldException out to the caller.
     */
    private static ValueBoxTransform slot(LinkBehaviour b, boolean first) throws ReflectiveOperationException {
        Field field = LinkBehaviour.class.getDeclaredField(first ? "firstSlot" : "secondSlot");
        field.setAccessible(true);
        return (ValueBoxTransform) field.get(b);
    }

    private static void vector(ServerLevel level, ServerPlayer p) {
        // Places the thruster again, then requires its block entity to be the real vector thruster
        // type.
        level.setBlock(vector, BuiltInRegistries.BLOCK.get(ResourceLocation.parse("createpropulsion:vector_thruster")).defaultBlockState(), 3);
        require(level.getBlockEntity(vector) instanceof VectorThrusterBlockEntity, "real vector thruster missing: " + level.getBlockState(vector) + " entity=" + level.getBlockEntity(vector));
        VectorThrusterBlockEntity be = (VectorThrusterBlockEntity) level.getBlockEntity(vector);
        // 4 link sides × 2 slots × 2 hands gives 16 server-side uses, each counted in
        // vectorChecks.
        for (VectorRedstoneLinkBehaviour b : new VectorRedstoneLinkBehaviour[]{be.westLink, be.eastLink, be.downLink, be.upLink})
            for (boolean first : new boolean[]{true, false})
                for (InteractionHand hand : InteractionHand.values()) {
                    // Each slot's centre in plot space must pass its own hit test before it is
                    // used as the hit location.
                    Vec3 point = (first ? b.getFirstSlot() : b.getSecondSlot()).getLocalOffset(level, vector, be.getBlockState()).add(Vec3.atLowerCornerOf(vector));
                    require(b.testHit(first, point), "vector slot centre not hittable");
                    Vec3 eye = ship.logicalPose().transformPosition(point.add(0, 1, 2));
                    p.teleportTo(eye.x, eye.y - p.getEyeHeight(), eye.z);
                    p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
                    p.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
                    p.setItemInHand(hand, new ItemStack(Items.GOLD_INGOT));
                    // The slot is emptied first, so a gold ingot found afterwards can only come
                    // from this use.
                    b.setFrequency(first, ItemStack.EMPTY);
                    // Hit built directly at the slot centre with a fixed north face, and the use
                    // runs through the server game mode with ship authorization.
                    BlockHitResult hit = new BlockHitResult(point, Direction.NORTH, vector, false);
                    CabinInteraction.runAuthorized(ship, () -> p.gameMode.useItemOn(p, level, p.getItemInHand(hand), hand, hit));
                    require((first ? b.getNetworkKey().getFirst() : b.getNetworkKey().getSecond()).getStack().is(Items.GOLD_INGOT), "vector frequency failed");
                    vectorChecks++;
                }
    }

    /**
     * Throws IllegalStateException on a false condition; on the server thread it is caught and
     * stored in failure for tick to rethrow.
     */
    private static void require(boolean condition, String message) {
        if (!condition) throw new IllegalStateException(message);
    }

    private LinkSlotValidation() {
    }
}
