/*
 * Builds Ponder tutorial scenes. Static helpers queue world edits, captions, hints and custom
 * scene elements on a SceneBuilder, and one storyboard method per block or item strings them into
 * keyframed steps. Every storyboard starts with stage, which adds the PonderReadout that panel and
 * the animations later find by class, so readout changes only take effect after stage has run.
 * Timed effects are elements (Animation, Line, and the readout, trail and dragon elements) that
 * tick with the scene without holding up the timeline. Helpers and storyboards share fixed
 * coordinates: the typewriter at 3,2,4 for keys, the flight assist at 4,2,3 for assist, the beacon
 * at 1,1,1 and the satellites at 1,2,3 and 4,2,3.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.world.ModBlocks;
import com.obrolio.stellarascent.world.ModItems;
import com.obrolio.stellarascent.world.portal.StellarPortalBlock;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.simulated_team.simulated.content.blocks.redstone.linked_typewriter.LinkedTypewriterBlockEntity;

import net.createmod.catnip.math.Pointing;
import net.createmod.ponder.api.element.ElementLink;
import net.createmod.ponder.api.element.EntityElement;
import net.createmod.ponder.api.element.PonderSceneElement;
import net.createmod.ponder.api.element.WorldSectionElement;
import net.createmod.ponder.api.level.PonderLevel;
import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.SceneBuildingUtil;
import net.createmod.ponder.api.scene.Selection;
import net.createmod.ponder.foundation.PonderScene;
import net.createmod.ponder.foundation.element.PonderElementBase;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * The shared Ponder toolkit (stage, captions, pedestal items, moves, lines, wired power, the
 * readout panel) and the storyboards of the flight, camera, navigation and instrument blocks.
 * Every scene stands on a 7 x 7 floor with one readout panel; a caption is shown for 90 ticks.
 */
final class PonderWorkshop {
    /**
     * Each storyboard step idles 95 ticks after its caption, so with 90 the caption is gone 5
     * ticks before the next one appears; a value above 95 would let a caption outlast its step.
     */
    private static final int CAPTION = 90;

    /** Centre of the block at x, y, z. */
    static Vec3 v(double x, double y, double z) { return new Vec3(x + .5, y + .5, z + .5); }

    /**
     * Plain block coordinates in scene space; v gives the centre of the same block, so p(3, 1, 3)
     * is the corner while v(3, 1, 3) is (3.5, 1.5, 3.5).
     */
    static BlockPos p(int x, int y, int z) { return new BlockPos(x, y, z); }

    /** Titles the scene, lays and shows its 7 x 7 floor, and adds the scene's readout panel. */
    static void stage(SceneBuilder s, SceneBuildingUtil u, String id, String title, Block floor) {
        s.title(id, title);
        // fromTo is inclusive at both ends, so 0..6 on x and z covers the floor at y 0, and every
        // other block in the scenes sits at y 1 or higher.
        Selection ground = u.select().fromTo(0, 0, 0, 6, 0, 6);
        s.world().setBlocks(ground, floor.defaultBlockState(), false);
        s.world().showSection(ground, Direction.UP);
        // The readout is added inside an instruction, so it joins the scene only when the timeline
        // reaches this point; each stage call adds one, and panel, animate steps and the
        // storyboards reach it through forEach.
        s.addInstruction(scene -> scene.addElement(new PonderReadout()));
        // Gives the floor 15 ticks to appear before the storyboard's first block is shown.
        s.idle(15);
    }

    /** A caption pointing at a place in the scene. */
    static void say(SceneBuilder s, String text, Vec3 at) {
        // The caption is anchored to a world point and placed beside it; the storyboards pass
        // v(...) so the pointer aims at a block centre.
        s.overlay().showText(CAPTION).text(text).pointAt(at).placeNearTarget();
    }

    /** Sets what the readout panel shows; a negative value hides the equipment progress bar. */
    static void panel(SceneBuilder s, String mode, String phase, double value) {
        // Writes to every PonderReadout at the moment the timeline reaches this instruction; an
        // animation started just before keeps writing the value field afterwards, so the value
        // given here only stands until that animation's next tick.
        s.addInstruction(scene -> scene.forEach(PonderReadout.class, r -> r.set(mode, phase, value)));
    }

    /** A right-click hint with the item in hand. */
    static void control(SceneBuilder s, Vec3 at, ItemLike item) {
        // The hint points down at the given point and lasts 60 ticks, inside a 95-tick step.
        s.overlay().showControls(at, Pointing.DOWN, 60).withItem(new ItemStack(item));
    }

    /**
     * Shows an item floating at a point as an item display, 1.25 times its size and facing one
     * way (it never spins), so it reads as a pedestal exhibit.
     */
    static ElementLink<EntityElement> display(SceneBuilder s, ItemLike item, Vec3 at) {
        // The entity is built when the instruction runs, inside the Ponder level passed to the
        // factory.
        return s.world().createEntity(level -> {
            Display.ItemDisplay shown = new Display.ItemDisplay(EntityType.ITEM_DISPLAY, level);
            // Only the transformation goes into the tag; the item and the position are applied
            // after load.
            CompoundTag tag = new CompoundTag();
            CompoundTag transformation = new CompoundTag();
            transformation.put("translation", floats(0, 0, 0));
            // Rotations are quaternions in x, y, z, w order, so (0, 0, 0, 1) is the identity and
            // the item keeps its default orientation.
            transformation.put("left_rotation", floats(0, 0, 0, 1));
            transformation.put("scale", floats(1.25F, 1.25F, 1.25F));
            transformation.put("right_rotation", floats(0, 0, 0, 1));
            tag.put("transformation", transformation);
            // load reads the transformation back from the tag, which is how the 1.25 scale reaches
            // the display.
            shown.load(tag);
            shown.getSlot(0).set(new ItemStack(item));
            // Yaw and pitch 0 fix the facing, and nothing later rotates it.
            shown.moveTo(at.x, at.y, at.z, 0, 0);
            return shown;
        });
    }

    private static ListTag floats(float... values) {
        // Each value becomes a FloatTag in the order given: three entries for the translation and
        // scale vectors, four for each quaternion.
        ListTag list = new ListTag();
        for (float value : values) list.add(FloatTag.valueOf(value));
        return list;
    }

    /** Glides an entity from one point to another over the given ticks, alongside the timeline. */
    static void transfer(SceneBuilder s, ElementLink<EntityElement> link, Vec3 from, Vec3 to, int duration) {
        // animate calls the step for t from 0 through duration, so t / duration runs 0 to 1 and
        // the entity ends exactly on to; with duration 20, t 10 puts it halfway. Nothing happens
        // on a tick when the linked entity is absent.
        animate(s, duration, (scene, t) -> scene.runWith(link, e -> e.ifPresent(entity -> {
            Vec3 at = from.lerp(to, (double) t / duration);
            // The old position is copied into xo/yo/zo before moving, so rendering interpolates
            // from last tick's spot to the new one instead of jumping.
            entity.xo = entity.getX(); entity.yo = entity.getY(); entity.zo = entity.getZ();
            entity.setPos(at);
        })));
    }

    /** One step of an animation: the scene and the animation tick, 0 to the duration. */
    @FunctionalInterface
    interface Step {
        /**
         * t starts at 0 and rises by one per scene tick.
         */
        void at(PonderScene scene, int t);
    }

    /**
     * Runs a step on every scene tick from 0 to the duration, in parallel with the following
     * instructions (the timeline is not held up).
     */
    static void animate(SceneBuilder s, int duration, Step step) {
        // Adding the element is a single instruction, so the next instruction runs at once while
        // the Animation keeps ticking on its own.
        s.addInstruction(scene -> scene.addElement(new Animation(duration, step)));
    }

    /** A fading straight line between two points, shown for the given ticks. */
    static void line(SceneBuilder s, Vec3 from, Vec3 to, int duration) {
        // The Line element fades linearly and hides itself once its age reaches the duration.
        s.addInstruction(scene -> scene.addElement(new Line(from, to, duration)));
    }

    /** A one-block pedestal of the given block at x, 1, z. */
    static void pedestal(SceneBuilder s, SceneBuildingUtil u, int x, int z, Block block) {
        // Pedestals sit directly on the floor at y 1; the storyboards float their display items
        // one block higher at y 2.
        s.world().setBlock(p(x, 1, z), block.defaultBlockState(), false);
        s.world().showSection(u.select().position(x, 1, z), Direction.DOWN);
    }

    /**
     * Wires a device to a power source: an electrical connector on the device face, a source at
     * the other end (a lit redstone block when powered, else unpowered iron), and the wire drawn
     * between the two connectors.
     */
    static void wirePower(SceneBuilder s, SceneBuildingUtil u, BlockPos connector, Direction face, BlockPos source,
            BlockPos sourceConnector, boolean live) {
        // The connector is looked up by registry id when the instruction is built, and one state
        // is used for both ends of the wire.
        Block plug = BuiltInRegistries.BLOCK.get(ResourceLocation.parse("createaddition:connector"));
        // When the block has a FACING property it is turned to face.getOpposite(), so with face UP
        // both connectors face DOWN; otherwise the default state is used.
        BlockState plugState = plug.defaultBlockState().hasProperty(BlockStateProperties.FACING)
                ? plug.defaultBlockState().setValue(BlockStateProperties.FACING, face.getOpposite()) : plug.defaultBlockState();
        // live picks the source block: a redstone block for powered scenes, an iron block
        // otherwise.
        s.world().setBlock(source, (live ? Blocks.REDSTONE_BLOCK : Blocks.IRON_BLOCK).defaultBlockState(), false);
        s.world().setBlock(sourceConnector, plugState, false);
        s.world().setBlock(connector, plugState, false);
        // Source, source connector and device connector are each shown as their own section, in
        // that order.
        s.world().showSection(u.select().position(source), Direction.DOWN);
        s.world().showSection(u.select().position(sourceConnector), Direction.DOWN);
        s.world().showSection(u.select().position(connector), Direction.DOWN);
        // The wire is a fading line between the two connector centres lasting 80 ticks, shorter
        // than the 95-tick step that follows.
        line(s, Vec3.atCenterOf(sourceConnector), Vec3.atCenterOf(connector), 80);
    }

    /** A small craft hull of the given block at x 3..5, y 2, z 2..4, shown as its own movable section. */
    static ElementLink<WorldSectionElement> ship(SceneBuilder s, SceneBuildingUtil u, Block hull) {
        // A 3 x 1 x 3 slab at y 2, centred on block 4,2,3.
        Selection craft = u.select().fromTo(3, 2, 2, 5, 2, 4);
        s.world().setBlocks(craft, hull.defaultBlockState(), false);
        // Showing it as an independent section returns a link that moveSection can shift later, as
        // speedometer does.
        return s.world().showIndependentSection(craft, Direction.DOWN);
    }

    // ---- storyboards ------------------------------------------------------------------------

    static void flightBrake(SceneBuilder s, SceneBuildingUtil u) {
        // Each step below follows one pattern: set the panel phase, show a caption, idle 95 ticks
        // and add a keyframe; the last step calls markAsFinished instead of addKeyframe.
        stage(s, u, "flight_brake", "Stop a drifting spacecraft", Blocks.IRON_BLOCK);
        center(s, u, ModBlocks.FLIGHT_BRAKE.get());
        typewriter(s, u);
        panel(s, "stabilizer", "coast", 0);
        say(s, "In space a spacecraft keeps drifting and turning after you let go of its controls. The Flight Brake cancels that motion.", v(3, 1, 3)); s.idle(95); s.addKeyframe();
        // The device connector sits on top of the brake at 3,2,3, with the redstone source at
        // 1,1,1 and its connector above it at 1,2,1.
        wirePower(s, u, p(3, 2, 3), Direction.UP, p(1, 1, 1), p(1, 2, 1), true);
        panel(s, "stabilizer", "wire", 0);
        say(s, "Mount the Flight Brake on the craft and wire it to live electrical power through a connector.", v(3, 2, 3)); s.idle(95); s.addKeyframe();
        panel(s, "stabilizer", "controls", 0);
        say(s, "Link it to the pilot's controls. The brake key of a linked typewriter or seat drives it.", v(3, 2, 4)); s.idle(95); s.addKeyframe();
        // Key 83 is held through the damping step and released before the gravity step, so the
        // typewriter shows the key only while damping is described.
        keys(s, 83, true);
        panel(s, "stabilizer", "damping", 0);
        say(s, "Hold the brake key: the craft's linear and angular velocity are damped toward rest.", v(3, 1, 3)); s.idle(95); s.addKeyframe();
        keys(s, 83, false);
        panel(s, "stabilizer", "gravity", 0);
        say(s, "Near a planet the brake holds the craft against gravity only while the key is held; it does not create lift on its own.", v(3, 1, 3)); s.idle(95); s.addKeyframe();
        panel(s, "stabilizer", "release", 0);
        say(s, "Release the key to coast again. Without power the brake does nothing.", v(3, 1, 3)); s.idle(95); s.markAsFinished();
    }

    static void camera(SceneBuilder s, SceneBuildingUtil u) {
        stage(s, u, "wireless_camera", "Watch a place from afar", Blocks.SMOOTH_STONE);
        center(s, u, ModBlocks.WIRELESS_CAMERA.get());
        // The camera-mode scenes (camera, handheld, advancedCamera, monitor) each begin at the
        // unlinked phase and end at offline.
        panel(s, "camera", "unlinked", 0);
        say(s, "Place a Wireless Camera where you want to watch. It has no picture until it is linked to a monitor.", v(3, 1, 3)); s.idle(95); s.addKeyframe();
        // The SSD hint is queued before the live caption, so both appear together.
        control(s, v(3, 1, 3), ModItems.CAMERA_SSD.get());
        panel(s, "camera", "live", 0);
        say(s, "Right-click the camera with a Camera SSD to store its link, then use the SSD on a Camera Monitor to show the live feed.", v(3, 1, 3)); s.idle(95); s.addKeyframe();
        // One full sine period over 90 ticks: the readout value is 0 at t 0, reaches 1 at t 22.5,
        // is back to 0 at t 45, -1 at t 67.5 and 0 again at t 90.
        animate(s, 90, (scene, t) -> scene.forEach(PonderReadout.class, r -> r.value = Math.sin(t / 90.0 * Math.PI * 2)));
        panel(s, "camera", "pan", 0);
        say(s, "The feed follows the camera's facing. Break and replace the camera to aim it elsewhere.", v(3, 1, 3)); s.idle(95); s.addKeyframe();
        panel(s, "camera", "offline", 0);
        say(s, "A camera in an unloaded area or without its block shows as offline on every linked monitor.", v(3, 1, 3)); s.idle(95); s.markAsFinished();
    }

    static void handheld(SceneBuilder s, SceneBuildingUtil u) {
        stage(s, u, "camera_ssd", "View a linked camera in your hand", Blocks.SMOOTH_STONE);
        // The SSD floats above an iron pedestal at 3,1,3, so the captions aim at v(3, 2, 3).
        pedestal(s, u, 3, 3, Blocks.IRON_BLOCK);
        display(s, ModItems.CAMERA_SSD.get(), v(3, 2, 3));
        panel(s, "camera", "unlinked", 0);
        say(s, "A Camera SSD stores the link to one camera. Right-click a camera with it to record that camera.", v(3, 2, 3)); s.idle(95); s.addKeyframe();
        panel(s, "camera", "remote", 0);
        say(s, "Use the linked SSD while holding it to look through the camera from anywhere the camera is loaded.", v(3, 2, 3)); s.idle(95); s.addKeyframe();
        // An armour stand at the centre of block 5,1,3 with gravity off so it stays at y 1; the
        // selfie caption's v(5, 1, 3) is the centre of that block.
        s.world().createEntity(level -> { var stand = new net.minecraft.world.entity.decoration.ArmorStand(level, 5.5, 1, 3.5); stand.setNoGravity(true); return stand; });
        panel(s, "camera", "selfie", 0);
        say(s, "Point a camera back at yourself to check your equipment from outside.", v(5, 1, 3)); s.idle(95); s.addKeyframe();
        panel(s, "camera", "offline", 0);
        say(s, "Press the view key again, or take damage, to return to your own eyes.", v(3, 2, 3)); s.idle(95); s.markAsFinished();
    }

    static void advancedCamera(SceneBuilder s, SceneBuildingUtil u) {
        stage(s, u, "advanced_camera", "Aim and zoom a remote camera", Blocks.SMOOTH_STONE);
        center(s, u, ModBlocks.ADVANCED_CAMERA.get());
        panel(s, "camera", "unlinked", 0);
        say(s, "The Advanced Camera links like a Wireless Camera, with a Camera SSD and a Camera Monitor.", v(3, 1, 3)); s.idle(95); s.addKeyframe();
        // Same wiring as the flight brake: connector on the camera's top at 3,2,3, source at
        // 1,1,1.
        wirePower(s, u, p(3, 2, 3), Direction.UP, p(1, 1, 1), p(1, 2, 1), true);
        panel(s, "camera", "live", 0);
        say(s, "Wire it to live power. While you watch it from a powered monitor, move the mouse to turn it and scroll to zoom.", v(3, 2, 3)); s.idle(95); s.addKeyframe();
        // The same one-period sine sweep of the readout as in camera, shown under the pan phase.
        animate(s, 90, (scene, t) -> scene.forEach(PonderReadout.class, r -> r.value = Math.sin(t / 90.0 * Math.PI * 2)));
        panel(s, "camera", "pan", 0);
        say(s, "Its optics follow planets, rocks and holes in the sky: press the next-target key to lock on, and G to scan what you see.", v(3, 1, 3)); s.idle(95); s.addKeyframe();
        panel(s, "camera", "offline", 0);
        say(s, "Without power the camera cannot turn or zoom; press F8 to leave the view.", v(3, 1, 3)); s.idle(95); s.markAsFinished();
    }

    static void monitor(SceneBuilder s, SceneBuildingUtil u) {
        stage(s, u, "camera_monitor", "Show camera feeds on a monitor", Blocks.SMOOTH_STONE);
        center(s, u, ModBlocks.CAMERA_MONITOR.get());
        panel(s, "camera", "unlinked", 0);
        // The SSD hint appears at the same time as the first caption.
        say(s, "Place a Camera Monitor and right-click it with a linked Camera SSD to choose its camera.", v(3, 1, 3)); control(s, v(3, 1, 3), ModItems.CAMERA_SSD.get()); s.idle(95); s.addKeyframe();
        wirePower(s, u, p(3, 2, 3), Direction.UP, p(1, 1, 1), p(1, 2, 1), true);
        panel(s, "camera", "live", 0);
        say(s, "A powered monitor shows the camera's live feed to everyone nearby.", v(3, 1, 3)); s.idle(95); s.addKeyframe();
        panel(s, "camera", "remote", 0);
        say(s, "Right-click the powered monitor with an empty hand to look through its camera.", v(3, 1, 3)); s.idle(95); s.addKeyframe();
        panel(s, "camera", "offline", 0);
        say(s, "Without power, or with its camera gone, the monitor goes dark.", v(3, 1, 3)); s.idle(95); s.markAsFinished();
    }

    static void flightAssist(SceneBuilder s, SceneBuildingUtil u) {
        stage(s, u, "astral_flight_assist", "Fly to a target automatically", Blocks.IRON_BLOCK);
        // Placed at 4,2,3 to match assist(), which edits the block entity at that position.
        s.world().setBlock(p(4, 2, 3), ModBlocks.ASTRAL_FLIGHT_ASSIST.get().defaultBlockState(), false);
        s.world().showSection(u.select().position(4, 2, 3), Direction.DOWN);
        // The typewriter at 3,2,4 is what keys() presses; the cruising and steering captions point
        // at it.
        typewriter(s, u);
        panel(s, "autopilot", "wire", 0);
        say(s, "Mount the Astral Flight Assist on the craft beside the pilot's linked typewriter.", v(4, 2, 3)); s.idle(95); s.addKeyframe();
        // Connector on top of the assist at 4,3,3, with power from 1,1,1.
        wirePower(s, u, p(4, 3, 3), Direction.UP, p(1, 1, 1), p(1, 2, 1), true);
        panel(s, "autopilot", "power", 0);
        say(s, "Wire it to live electrical power; it steers only while powered.", v(4, 3, 3)); s.idle(95); s.addKeyframe();
        panel(s, "autopilot", "controls", 0);
        say(s, "Right-click it to choose a planet, beacon or other target and a cruising speed.", v(4, 2, 3)); s.idle(95); s.addKeyframe();
        // Key 87 is held for cruising, swapped for 83 while slowing, back to 87 for the impact and
        // orbit steps, and released before the lever steps; each swap releases one key before
        // pressing the other.
        keys(s, 87, true);
        panel(s, "autopilot", "cruising", 0);
        say(s, "Engaged, it turns the craft toward the target and holds the forward key to cruise.", v(3, 2, 4)); s.idle(95); s.addKeyframe();
        keys(s, 87, false); keys(s, 83, true);
        panel(s, "autopilot", "slowing", 0);
        say(s, "Close to the target it brakes with the reverse key so the craft arrives slowly.", v(3, 2, 4)); s.idle(95); s.addKeyframe();
        keys(s, 83, false); keys(s, 87, true);
        panel(s, "autopilot", "impact", 0);
        say(s, "If a collision course appears it steers around the obstacle before resuming.", v(3, 2, 4)); s.idle(95); s.addKeyframe();
        panel(s, "autopilot", "orbit_recovery", 0);
        say(s, "Caught in an orbit, it thrusts to recover the course to the target.", v(3, 2, 4)); s.idle(95); s.addKeyframe();
        keys(s, 87, false);
        // The lever at 4,2,2 is placed unpowered so it can be switched on in view.
        s.world().setBlock(p(4, 2, 2), Blocks.LEVER.defaultBlockState().setValue(BlockStateProperties.POWERED, false), false);
        s.world().showSection(u.select().position(4, 2, 2), Direction.DOWN);
        // The Autopilot flag, the held forward key and the lever's POWERED state are each set
        // directly by the scene in the same step, rather than the lever driving the assist.
        assist(s, u, true); keys(s, 87, true);
        s.world().modifyBlock(p(4, 2, 2), b -> b.setValue(BlockStateProperties.POWERED, true), false);
        panel(s, "autopilot", "remote_on", 0);
        say(s, "A redstone signal can switch the autopilot on: the lever engages it remotely.", v(4, 2, 2)); s.idle(95); s.addKeyframe();
        // Undoes the previous step in the same three parts: flag off and key released here, lever
        // unpowered on the next line.
        assist(s, u, false); keys(s, 87, false);
        s.world().modifyBlock(p(4, 2, 2), b -> b.setValue(BlockStateProperties.POWERED, false), false);
        panel(s, "autopilot", "remote_off", 0);
        say(s, "Turning the signal off disengages it again.", v(4, 2, 2)); s.idle(95); s.addKeyframe();
        panel(s, "autopilot", "stopped", 0);
        say(s, "On arrival, or when you press any flight key yourself, the autopilot stops and hands control back.", v(4, 2, 3)); s.idle(95); s.markAsFinished();
    }

    static void redstoneTimer(SceneBuilder s, SceneBuildingUtil u) {
        stage(s, u, "redstone_timer", "Pulse redstone on a schedule", Blocks.SMOOTH_STONE);
        s.world().setBlock(p(4, 1, 3), Blocks.IRON_BLOCK.defaultBlockState(), false);
        // The timer faces NORTH, toward the lamp one block along negative z at 4,2,2, so its front
        // is next to the lamp.
        s.world().setBlock(p(4, 2, 3), ModBlocks.REDSTONE_TIMER.get().defaultBlockState().setValue(BlockStateProperties.FACING, Direction.NORTH), false);
        s.world().setBlock(p(4, 2, 2), Blocks.REDSTONE_LAMP.defaultBlockState(), false);
        // One selection from 4,1,2 to 4,2,3 shows the iron base, timer and lamp together.
        s.world().showSection(u.select().fromTo(4, 1, 2, 4, 2, 3), Direction.DOWN);
        // Value -1 here and in the final step hides the progress bar; in between the animation
        // drives it.
        panel(s, "equipment", "Set an interval", -1);
        say(s, "Right-click the Redstone Timer to set how long it waits between pulses.", v(4, 2, 3)); s.idle(95); s.addKeyframe();
        // 189 ticks spans the two 95-tick steps that follow. Each 40-tick cycle is off for t % 40
        // from 0 to 29 and on from 30 to 39, so t 35 lights the lamp and t 65 does not; the
        // readout ramps 0 to 0.975 with the cycle.
        animate(s, 189, (scene, t) -> {
            boolean on = t % 40 >= 30;
            // Flag 3 combines the neighbour-update and client-update bits; the timer's POWERED and
            // the lamp's LIT come from the same on value each tick, so they always agree.
            scene.getWorld().setBlock(p(4, 2, 3), scene.getWorld().getBlockState(p(4, 2, 3)).setValue(BlockStateProperties.POWERED, on), 3);
            scene.getWorld().setBlock(p(4, 2, 2), scene.getWorld().getBlockState(p(4, 2, 2)).setValue(BlockStateProperties.LIT, on), 3);
            scene.forEach(PonderReadout.class, r -> r.value = (t % 40) / 40.0);
        });
        panel(s, "equipment", "Counting down", 0);
        say(s, "It counts down and emits a short pulse from its front each time the interval ends, lighting the lamp.", v(4, 2, 2)); s.idle(95); s.addKeyframe();
        panel(s, "equipment", "Repeats while placed", 0);
        say(s, "The cycle repeats for as long as the timer stays in place; use it to drive doors, lamps or machines.", v(4, 2, 3)); s.idle(95); s.addKeyframe();
        // Both are forced off after the animation, so the final step starts from the off state
        // whatever tick the animation ended on.
        s.world().modifyBlock(p(4, 2, 3), b -> b.setValue(BlockStateProperties.POWERED, false), false);
        s.world().modifyBlock(p(4, 2, 2), b -> b.setValue(BlockStateProperties.LIT, false), false);
        panel(s, "equipment", "Between pulses: off", -1);
        say(s, "Between pulses its output is off.", v(4, 2, 3)); s.idle(95); s.markAsFinished();
    }

    static void beacon(SceneBuilder s, SceneBuildingUtil u) {
        stage(s, u, "stellar_beacon", "Return to an Astral Beacon", Blocks.SMOOTH_STONE);
        // The beacon sits at 1,1,1, the position beaconState edits.
        s.world().setBlock(p(1, 1, 1), ModBlocks.STELLAR_BEACON.get().defaultBlockState(), false);
        s.world().showSection(u.select().position(1, 1, 1), Direction.DOWN);
        panel(s, "astral_beacon", "overview", 0);
        say(s, "An Astral Beacon marks a place you can find again from anywhere in space.", v(1, 1, 1)); s.idle(95); s.addKeyframe();
        // beaconState writes Name, Color and Active on every call, so this also sets the Home Base
        // name the flight assist copies below.
        beaconState(s, u, false);
        panel(s, "astral_beacon", "setup", 0);
        say(s, "Right-click it to name it and pick its beam colour, then save.", v(1, 1, 1)); control(s, v(1, 1, 1), ModItems.STELLAR_BEACON.get()); s.idle(95); s.addKeyframe();
        // Activation itself is written by the beaconState(true) call that follows placing the
        // redstone block beside the beacon.
        s.world().setBlock(p(1, 1, 2), Blocks.REDSTONE_BLOCK.defaultBlockState(), false);
        s.world().showSection(u.select().position(1, 1, 2), Direction.DOWN);
        beaconState(s, u, true);
        panel(s, "astral_beacon", "powered", 0);
        say(s, "Power it with redstone: its beam appears in the sky and it shows up in beacon lists.", v(1, 1, 1)); s.idle(95); s.addKeyframe();
        s.world().setBlock(p(4, 2, 3), ModBlocks.ASTRAL_FLIGHT_ASSIST.get().defaultBlockState(), false);
        s.world().setBlock(p(4, 1, 3), Blocks.IRON_BLOCK.defaultBlockState(), false);
        s.world().showSection(u.select().fromTo(4, 1, 3, 4, 2, 3), Direction.DOWN);
        // Points the flight assist at the beacon through the assist's own save format: the full
        // save is taken, the target keys are overwritten and the tag is loaded back. If either
        // block entity is missing or of another type, the instruction does nothing.
        s.addInstruction(scene -> {
            if (scene.getWorld().getBlockEntity(p(1, 1, 1)) instanceof com.obrolio.stellarascent.world.StellarBeaconBlockEntity beacon
                    && scene.getWorld().getBlockEntity(p(4, 2, 3)) instanceof com.obrolio.stellarascent.world.AstralFlightAssistBlockEntity assist) {
                CompoundTag tag = assist.saveWithFullMetadata(scene.getWorld().registryAccess());
                // The UUID and name are read from the beacon when the instruction runs, after
                // beaconState has written Home Base.
                tag.putUUID("TargetBeacon", beacon.id());
                tag.putString("TargetKind", "beacon");
                tag.putString("TargetName", beacon.name());
                assist.loadWithComponents(tag, scene.getWorld().registryAccess());
            }
        });
        panel(s, "astral_beacon", "select", 0);
        say(s, "In the Astral Flight Assist, choose the beacon as the target and save.", v(4, 2, 3)); s.idle(95); s.addKeyframe();
        // The readout counts down 20 per tick: 2400 at t 0, 1400 at t 50, 600 at t 90; the arrival
        // step then sets 300.
        animate(s, 90, (scene, t) -> scene.forEach(PonderReadout.class, r -> r.value = 2400 - t * 20));
        panel(s, "astral_beacon", "guiding", 2400);
        say(s, "The assist flies the craft toward the beacon, showing the remaining distance.", v(4, 2, 3)); s.idle(95); s.addKeyframe();
        panel(s, "astral_beacon", "arrival", 300);
        say(s, "Close to the beacon it brakes to arrive.", v(1, 1, 1)); s.idle(95); s.addKeyframe();
        // Removing the redstone block and clearing Active together switch the beacon off for the
        // last step.
        s.world().setBlock(p(1, 1, 2), Blocks.AIR.defaultBlockState(), false);
        beaconState(s, u, false);
        panel(s, "astral_beacon", "off", 0);
        say(s, "Without power, or once broken, the beacon can no longer be tracked.", v(1, 1, 1)); s.idle(95); s.markAsFinished();
    }

    static void antimatterBomb(SceneBuilder s, SceneBuildingUtil u) {
        stage(s, u, "antimatter_bomb", "Push anything with antimatter", Blocks.POLISHED_BLACKSTONE);
        center(s, u, ModBlocks.ANTIMATTER_BOMB.get());
        panel(s, "antimatter_bomb", "recipe", 0);
        say(s, "Craft the Antimatter Bomb from TNT surrounded by four antimatter.", v(3, 1, 3)); s.idle(95); s.addKeyframe();
        // The panel value carries the number shown: 1 charge here and 64 in the mass step.
        panel(s, "antimatter_bomb", "payload", 1);
        say(s, "Right-click the bomb with antimatter to add charges; each charge adds the same impulse.", v(3, 1, 3)); control(s, v(3, 1, 3), ModItems.ANTIMATTER.get()); s.idle(95); s.addKeyframe();
        panel(s, "antimatter_bomb", "mass", 64);
        say(s, "Heavier targets need more charges for the same change of speed.", v(3, 1, 3)); s.idle(95); s.addKeyframe();
        panel(s, "antimatter_bomb", "trigger", 0);
        say(s, "A redstone signal detonates it.", v(3, 1, 3)); s.idle(95); s.addKeyframe();
        // targets and share are read by the same index, so they must stay the same length; each
        // target's panel value is its share, for example moon at index 2 gets 0.2.
        String[] targets = {"ship", "rock", "moon", "planet", "star"};
        double[] share = {1, .6, .2, .05, .001};
        for (int i = 0; i < targets.length; i++) {
            panel(s, "antimatter_bomb", targets[i], share[i]);
            say(s, "On a " + targets[i] + ", the same impulse changes its motion in proportion to its inertia.", v(3, 1, 3)); s.idle(95); s.addKeyframe();
        }
        panel(s, "antimatter_bomb", "warning", 0);
        say(s, "The push is real: keep a safe distance and plan where the target will go.", v(3, 1, 3)); s.idle(95); s.addKeyframe();
        panel(s, "antimatter_bomb", "refill", 0);
        say(s, "A detonated bomb is used up; craft and charge a new one for the next push.", v(3, 1, 3)); s.idle(95); s.markAsFinished();
    }

    static void trailer(SceneBuilder s, SceneBuildingUtil u) {
        stage(s, u, "trailer", "Leave a coloured trail behind a craft", Blocks.SMOOTH_STONE);
        s.world().setBlock(p(4, 2, 4), ModBlocks.TRAILER.get().defaultBlockState(), false);
        s.world().setBlock(p(4, 1, 4), Blocks.IRON_BLOCK.defaultBlockState(), false);
        s.world().showSection(u.select().fromTo(4, 1, 4, 4, 2, 4), Direction.DOWN);
        // One PonderTrail element is added; trail() and the animations below reach it through
        // forEach, so they only take effect after this instruction.
        s.addInstruction(scene -> scene.addElement(new PonderTrail()));
        panel(s, "trailer", "mount", 0);
        say(s, "Mount the Trailer on the outside of a craft.", v(4, 2, 4)); s.idle(95); s.addKeyframe();
        // Powers the trail in ribbon style with the first colour; the next call keeps it powered
        // and switches to the second colour, which every later step reuses.
        trail(s, true, "ribbon", 0x35D8FF);
        panel(s, "trailer", "power", 0);
        say(s, "Power it with redstone to start the trail.", v(4, 2, 4)); s.idle(95); s.addKeyframe();
        trail(s, true, "ribbon", 0xE04CFF);
        panel(s, "trailer", "colour", 0);
        say(s, "Right-click it to pick the trail colour.", v(4, 2, 4)); s.idle(95); s.addKeyframe();
        // Slow sway: x swings 0.6 either side of 4.5 at 0.05 rad per tick, so 95 ticks cover 4.75
        // rad, under one full swing; y and z stay at 2.5 and 4.01.
        animate(s, 95, (scene, t) -> scene.forEach(PonderTrail.class, trail -> trail.position = new Vec3(4.5 + Math.sin(t * .05) * .6, 2.5, 4.01)));
        panel(s, "trailer", "slow", .8);
        say(s, "A slow craft leaves a short trail.", v(4, 2, 4)); s.idle(95); s.addKeyframe();
        // Fast sway: 1.5 either side at 0.2 rad per tick, 19 rad over 95 ticks, about three swings
        // in the same time.
        animate(s, 95, (scene, t) -> scene.forEach(PonderTrail.class, trail -> trail.position = new Vec3(4.5 + Math.sin(t * .2) * 1.5, 2.5, 4.01)));
        panel(s, "trailer", "fast", 2.6);
        say(s, "A fast one leaves a long trail.", v(4, 2, 4)); s.idle(95); s.addKeyframe();
        // One step per style, each keeping the trail powered and the colour unchanged.
        for (String style : new String[] {"ribbon", "dots", "twin", "comet"}) {
            trail(s, true, style, 0xE04CFF);
            panel(s, "trailer", style, 0);
            say(s, "Style: " + style + ". Change it in the Trailer's screen.", v(4, 2, 4)); s.idle(95); s.addKeyframe();
        }
        // Unpowered but still comet style; the final 95 + 40 ticks keep the scene running before
        // it is marked finished.
        trail(s, false, "comet", 0xE04CFF);
        panel(s, "trailer", "off", 0);
        say(s, "Without power the trail fades out.", v(4, 2, 4)); s.idle(95); s.idle(40); s.markAsFinished();
    }

    static void stellarPortal(SceneBuilder s, SceneBuildingUtil u) {
        stage(s, u, "stellar_portal", "Open a gateway to a far place", Blocks.POLISHED_DEEPSLATE);
        s.world().setBlock(p(4, 1, 3), Blocks.IRON_BLOCK.defaultBlockState(), false);
        // The portal sits on an iron base at 4,1,3; its ACTIVE property is what the scene
        // switches.
        s.world().setBlock(p(4, 2, 3), ModBlocks.STELLAR_PORTAL.get().defaultBlockState(), false);
        s.world().showSection(u.select().fromTo(4, 1, 3, 4, 2, 3), Direction.DOWN);
        // The first two steps both show the planet phase.
        panel(s, "gateway", "planet", 0);
        say(s, "The Stellar Portal projects a gateway to a chosen destination.", v(4, 2, 3)); s.idle(95); s.addKeyframe();
        panel(s, "gateway", "planet", 0);
        // showControls with rightClick draws a right-click hint with no item, unlike control().
        say(s, "Right-click it, search for a destination such as Home, and choose where to arrive.", v(4, 2, 3)); s.overlay().showControls(v(4, 2, 3), Pointing.DOWN, 60).rightClick(); s.idle(95); s.addKeyframe();
        // A redstone block beside the portal at 5,2,3 and ACTIVE true are set together for the
        // opening step.
        s.world().setBlock(p(5, 2, 3), Blocks.REDSTONE_BLOCK.defaultBlockState(), false);
        s.world().showSection(u.select().position(5, 2, 3), Direction.DOWN);
        s.world().modifyBlock(p(4, 2, 3), b -> b.setValue(StellarPortalBlock.ACTIVE, true), false);
        panel(s, "gateway", "surface", 0);
        say(s, "Power it and open the portal: the projector optics light up and the gateway appears.", v(4, 2, 3)); s.idle(95); s.addKeyframe();
        say(s, "Walk through to travel; the gateway stays open while the projector is powered.", v(4, 2, 3)); s.idle(95); s.addKeyframe();
        panel(s, "gateway", "orbit", 0);
        say(s, "The arrival you chose decides where you come out: on the surface, or in orbit above it.", v(4, 2, 3)); s.idle(95); s.addKeyframe();
        // Removing the redstone block and setting ACTIVE false reverse the opening step.
        s.world().setBlock(p(5, 2, 3), Blocks.AIR.defaultBlockState(), false);
        s.world().modifyBlock(p(4, 2, 3), b -> b.setValue(StellarPortalBlock.ACTIVE, false), false);
        panel(s, "gateway", "surface", 0);
        say(s, "Remove the power to shut the gateway down.", v(4, 2, 3)); s.idle(95); s.markAsFinished();
    }

    static void satellite(SceneBuilder s, SceneBuildingUtil u) {
        stage(s, u, "satellite", "Receive signals in space", Blocks.SMOOTH_STONE);
        // Two dishes, each on an iron base, at the same positions satelliteState writes.
        for (BlockPos at : new BlockPos[] {p(1, 2, 3), p(4, 2, 3)}) {
            s.world().setBlock(at.below(), Blocks.IRON_BLOCK.defaultBlockState(), false);
            s.world().setBlock(at, ModBlocks.SATELLITE.get().defaultBlockState(), false);
            s.world().showSection(u.select().fromTo(at.below(), at), Direction.DOWN);
        }
        // Unpowered with strength 0: both dishes and the panel show standby.
        satelliteState(s, u, false, 0, "standby");
        say(s, "A Satellite dish receives signals from other satellites and beacons. Unpowered, it stands by.", v(1, 2, 3)); s.idle(95); s.addKeyframe();
        // Only the dish at 4,2,3 is wired, with its connector on top at 4,3,3 and the source at
        // 6,1,1.
        wirePower(s, u, p(4, 3, 3), Direction.UP, p(6, 1, 1), p(6, 2, 1), true);
        // Strength rises 0.2, 0.55, 0.95 over the next steps and falls to 0.4 in the last;
        // satelliteState applies each value to both dishes and the panel.
        satelliteState(s, u, true, .2, "searching");
        say(s, "Wire it to power: it starts searching the sky.", v(4, 2, 3)); s.idle(95); s.addKeyframe();
        satelliteState(s, u, true, .55, "aligning");
        say(s, "The signal grows as the dishes align.", v(4, 2, 3)); s.idle(95); s.addKeyframe();
        satelliteState(s, u, true, .95, "locked");
        say(s, "A strong signal locks on.", v(4, 2, 3)); s.idle(95); s.addKeyframe();
        satelliteState(s, u, true, .95, "contacts");
        say(s, "Right-click it to see contacts found within about 2,400 blocks.", v(4, 2, 3)); s.idle(95); s.addKeyframe();
        satelliteState(s, u, true, .95, "ignored");
        say(s, "Ignore contacts you do not want to track.", v(4, 2, 3)); s.idle(95); s.addKeyframe();
        satelliteState(s, u, true, .4, "weak");
        say(s, "Distance and misalignment weaken the signal.", v(1, 2, 3)); s.idle(95); s.markAsFinished();
    }

    static void asteroidSurveyor(SceneBuilder s, SceneBuildingUtil u) {
        stage(s, u, "asteroid_surveyor", "Survey the rocks around a craft", Blocks.SMOOTH_STONE);
        s.world().setBlock(p(4, 1, 3), Blocks.IRON_BLOCK.defaultBlockState(), false);
        s.world().setBlock(p(4, 2, 3), ModBlocks.ASTEROID_SURVEYOR.get().defaultBlockState(), false);
        s.world().showSection(u.select().fromTo(4, 1, 3, 4, 2, 3), Direction.DOWN);
        surveyor(s, u, false, 0, "waiting");
        say(s, "The Asteroid Surveyor lists rocks and comets near the craft.", v(4, 2, 3)); s.idle(95); s.addKeyframe();
        // A satellite on an iron base at 1,2,3, joined to the console by a 90-tick line rather
        // than by wirePower.
        s.world().setBlock(p(1, 2, 3), ModBlocks.SATELLITE.get().defaultBlockState(), false);
        s.world().setBlock(p(1, 1, 3), Blocks.IRON_BLOCK.defaultBlockState(), false);
        s.world().showSection(u.select().fromTo(1, 1, 3, 1, 2, 3), Direction.DOWN);
        line(s, v(1, 2, 3), v(4, 2, 3), 90);
        // Live with 3 contacts, then 5; the final step keeps 5 but turns Live off, matching the
        // cached caption.
        surveyor(s, u, true, 3, "live");
        say(s, "Wire it to a powered Satellite: readings become live.", v(4, 2, 3)); s.idle(95); s.addKeyframe();
        surveyor(s, u, true, 5, "threats");
        say(s, "Right-click it to read distance, speed, size and impact chance of each contact.", v(4, 2, 3)); s.idle(95); s.addKeyframe();
        surveyor(s, u, true, 5, "camera_track");
        say(s, "Choose a contact to let a linked Advanced Camera track it.", v(4, 2, 3)); s.idle(95); s.addKeyframe();
        surveyor(s, u, false, 5, "cached");
        say(s, "Without the satellite link, the last readings stay cached but no longer update.", v(4, 2, 3)); s.idle(95); s.markAsFinished();
    }

    static void scanner(SceneBuilder s, SceneBuildingUtil u) {
        stage(s, u, "alien_scanner", "Scan creatures, plants and places", Blocks.GRASS_BLOCK);
        // EntityType.create can return null, so the pig is only placed when it exists; it stands
        // at the centre of block 4,1,3 with yaw 200.
        s.world().createEntity(level -> { Entity pig = EntityType.PIG.create(level); if (pig != null) pig.moveTo(4.5, 1, 3.5, 200, 0); return pig; });
        pedestal(s, u, 1, 3, Blocks.IRON_BLOCK);
        display(s, ModItems.ALIEN_SCANNER.get(), v(1, 2, 3));
        panel(s, "scan", "aim", 0);
        say(s, "Hold the Alien Scanner and aim at a creature, plant, structure or bare terrain.", v(4, 1, 3)); control(s, v(4, 1, 3), ModItems.ALIEN_SCANNER.get()); s.idle(95); s.addKeyframe();
        // The readout climbs linearly from 0 to 1 over 60 ticks, 0.5 at t 30; the inspect step
        // then sets 1.
        animate(s, 60, (scene, t) -> scene.forEach(PonderReadout.class, r -> r.value = t / 60.0));
        panel(s, "scan", "scanning", 0);
        say(s, "Hold use until the scan completes.", v(4, 1, 3)); s.idle(95); s.addKeyframe();
        panel(s, "scan", "inspect", 1);
        say(s, "The record opens: turn and zoom the subject and read its traits.", v(4, 1, 3)); s.idle(95); s.addKeyframe();
        panel(s, "scan", "recorded", 1);
        say(s, "Every scan is kept in your discovery records for later.", v(1, 2, 3)); s.idle(95); s.markAsFinished();
    }

    static void telescope(SceneBuilder s, SceneBuildingUtil u) {
        stage(s, u, "telescope", "Observe distant bodies", Blocks.SMOOTH_STONE);
        // A stone row at x 3 to 5, y 1, z 2 with an oak log above its middle at 4,2,2 gives the
        // zoom captions a target; the selection shown spans 3,1,1 to 5,3,3.
        for (int x = 3; x <= 5; x++) s.world().setBlock(p(x, 1, 2), Blocks.STONE.defaultBlockState(), false);
        s.world().setBlock(p(4, 2, 2), Blocks.OAK_LOG.defaultBlockState(), false);
        s.world().showSection(u.select().fromTo(3, 1, 1, 5, 3, 3), Direction.DOWN);
        pedestal(s, u, 1, 4, Blocks.IRON_BLOCK);
        display(s, ModItems.TELESCOPE.get(), v(1, 2, 4));
        panel(s, "scope", "aim", 1);
        say(s, "Hold use with the Telescope to look through it.", v(1, 2, 4)); s.idle(95); s.addKeyframe();
        // Zoom readout 1 + 0.3 t: 10 at t 30 and 28 at t 90, the same 28 the tracking step sets
        // next.
        animate(s, 90, (scene, t) -> scene.forEach(PonderReadout.class, r -> r.value = 1 + t * 0.3));
        panel(s, "scope", "zoom", 1);
        say(s, "Scroll to zoom, far beyond a spyglass.", v(4, 2, 2)); s.idle(95); s.addKeyframe();
        panel(s, "scope", "tracking", 28);
        say(s, "Press the next-target key to lock onto a planet, star or rock and keep it centred.", v(4, 2, 2)); s.idle(95); s.addKeyframe();
        panel(s, "scope", "release", 1);
        say(s, "Move the view to release the lock.", v(4, 2, 2)); s.idle(95); s.markAsFinished();
    }

    static void dragonCompass(SceneBuilder s, SceneBuildingUtil u) {
        stage(s, u, "dragon_compass", "Find the way to the dragon", Blocks.END_STONE);
        pedestal(s, u, 1, 3, Blocks.PURPUR_BLOCK);
        display(s, ModItems.DRAGON_COMPASS.get(), v(1, 2, 3));
        panel(s, "compass", "no_target", 0);
        say(s, "The Dragon Compass points toward the dragon's arena.", v(1, 2, 3)); s.idle(95); s.addKeyframe();
        // The chest at 6,1,2 receives the crafted compass.
        s.world().setBlock(p(6, 1, 2), Blocks.CHEST.defaultBlockState(), false);
        s.world().showSection(u.select().position(6, 1, 2), Direction.DOWN);
        panel(s, "compass", "craft", 30);
        say(s, "Craft it in Create's mechanical crafters from an Eye of Ender and a compass; the result is delivered to the chest.", v(6, 1, 2)); s.idle(95); s.addKeyframe();
        // Puts one compass in slot 0 when the block entity there is a Container; otherwise nothing
        // is added.
        s.addInstruction(scene -> {
            if (scene.getWorld().getBlockEntity(p(6, 1, 2)) instanceof net.minecraft.world.Container chest)
                chest.setItem(0, new ItemStack(ModItems.DRAGON_COMPASS.get()));
        });
        // PonderDragon is built with the scene's world when the timeline reaches this point.
        s.addInstruction(scene -> scene.addElement(new PonderDragon(scene.getWorld())));
        // The readout grows 4 per tick, from 0 at t 0 to 360 at t 90.
        animate(s, 90, (scene, t) -> scene.forEach(PonderReadout.class, r -> r.value = t * 4));
        panel(s, "compass", "seek", 0);
        say(s, "Hold it: the cyan tip turns toward the arena.", v(1, 2, 3)); s.idle(95); s.addKeyframe();
        panel(s, "compass", "arrived", 0);
        say(s, "Follow it until the needle settles over the arena.", v(1, 2, 3)); s.idle(95); s.markAsFinished();
    }

    static void speedometer(SceneBuilder s, SceneBuildingUtil u) {
        stage(s, u, "space_speedometer", "Read your craft's motion", Blocks.IRON_BLOCK);
        // The hull is an independent section so moveSection can shift it; the speedometer at
        // 4,3,3, above the hull's centre block, is shown as its own section.
        ElementLink<WorldSectionElement> craft = ship(s, u, Blocks.IRON_BLOCK);
        s.world().setBlock(p(4, 3, 3), ModBlocks.SPACE_SPEEDOMETER.get().defaultBlockState(), false);
        s.world().showSection(u.select().position(4, 3, 3), Direction.DOWN);
        // Speed readout 24 t / 95: 12 at t 47.5 and 24 at t 95, the same value the vector step
        // then sets.
        animate(s, 95, (scene, t) -> scene.forEach(PonderReadout.class, r -> r.value = t * 24.0 / 95));
        panel(s, "flight", "speed", 0);
        // The hull moves 1 block toward negative z over 70 ticks during this step; the last step
        // moves it back by the same amount.
        say(s, "Mount the Space Speedometer on a craft: it shows the craft's speed relative to space.", v(4, 3, 3)); s.world().moveSection(craft, new Vec3(0, 0, -1), 70); s.idle(95); s.addKeyframe();
        panel(s, "flight", "vector", 24);
        say(s, "Right-click it for the velocity along each axis.", v(4, 3, 3)); s.idle(95); s.addKeyframe();
        panel(s, "flight", "rotation", 0);
        say(s, "It also shows how fast the craft is pitching, yawing and rolling.", v(4, 3, 3)); s.idle(95); s.addKeyframe();
        panel(s, "flight", "assist", 3.5);
        say(s, "With a flight assist, read the sideways drift to correct it.", v(4, 3, 3)); s.world().moveSection(craft, new Vec3(0, 0, 1), 70); s.idle(95); s.markAsFinished();
    }

    // ---- scene parts ------------------------------------------------------------------------

    /** The featured block at the scene centre, turned north when it has a facing. */
    private static void center(SceneBuilder s, SceneBuildingUtil u, Block block) {
        BlockState state = block.defaultBlockState();
        if (state.hasProperty(BlockStateProperties.FACING)) state = state.setValue(BlockStateProperties.FACING, Direction.NORTH);
        // Storyboards that call center aim their captions at v(3, 1, 3) and, when wired, put the
        // connector on top at 3,2,3.
        s.world().setBlock(p(3, 1, 3), state, false);
        s.world().showSection(u.select().position(3, 1, 3), Direction.DOWN);
    }

    /** The pilot's linked typewriter at 3, 2, 4 on an iron block. */
    private static void typewriter(SceneBuilder s, SceneBuildingUtil u) {
        s.world().setBlock(p(3, 1, 4), Blocks.IRON_BLOCK.defaultBlockState(), false);
        // Looked up by registry id; keys() expects the block entity at 3,2,4 to be a
        // LinkedTypewriterBlockEntity.
        s.world().setBlock(p(3, 2, 4), BuiltInRegistries.BLOCK.get(ResourceLocation.parse("simulated:linked_typewriter")).defaultBlockState(), false);
        s.world().showSection(u.select().fromTo(3, 1, 4, 3, 2, 4), Direction.DOWN);
    }

    /** Presses or releases a key (GLFW code: 87 W, 83 S) on the typewriter at 3, 2, 4. */
    private static void keys(SceneBuilder s, int key, boolean down) {
        s.addInstruction(scene -> {
            // If the block entity at 3,2,4 is not a linked typewriter, as in scenes that never
            // call typewriter, the press or release is skipped.
            if (scene.getWorld().getBlockEntity(p(3, 2, 4)) instanceof LinkedTypewriterBlockEntity typewriter) {
                if (down) typewriter.pressKey(key); else typewriter.releaseKey(key);
            }
        });
    }

    /** Sets the autopilot flag of the flight assist at 4, 2, 3. */
    private static void assist(SceneBuilder s, SceneBuildingUtil u, boolean autopilot) {
        // Edits the saved tag of the block entity at 4,2,3, changing only the Autopilot key.
        s.world().modifyBlockEntityNBT(u.select().position(4, 2, 3),
                com.obrolio.stellarascent.world.AstralFlightAssistBlockEntity.class, n -> n.putBoolean("Autopilot", autopilot));
    }

    /** The tutorial beacon at 1, 1, 1: named Home Base, magenta, active when powered. */
    private static void beaconState(SceneBuilder s, SceneBuildingUtil u, boolean active) {
        s.world().modifyBlockEntityNBT(u.select().position(1, 1, 1),
                com.obrolio.stellarascent.world.StellarBeaconBlockEntity.class, n -> {
                    // Name and Color are rewritten with the same values on every call; only Active
                    // differs between calls.
                    n.putString("Name", "Home Base");
                    n.putInt("Color", 0xCC00FF);
                    n.putBoolean("Active", active);
                });
    }

    /** Both tutorial satellites show the same powered state and signal strength as the panel. */
    private static void satelliteState(SceneBuilder s, SceneBuildingUtil u, boolean powered, double strength, String phase) {
        for (BlockPos at : new BlockPos[] {p(1, 2, 3), p(4, 2, 3)})
            s.world().modifyBlockEntityNBT(u.select().position(at), com.obrolio.stellarascent.world.SatelliteBlockEntity.class, n -> {
                // VisualOnly is set on every call alongside the display values; Powered and
                // Strength follow the arguments, and the panel receives the same strength.
                n.putBoolean("VisualOnly", true);
                n.putBoolean("Powered", powered);
                n.putDouble("Strength", strength);
            });
        panel(s, "satellite", phase, strength);
    }

    /** The survey console at 4, 2, 3 shows the given liveness and contact count, as does the panel. */
    private static void surveyor(SceneBuilder s, SceneBuildingUtil u, boolean live, int contacts, String phase) {
        s.world().modifyBlockEntityNBT(u.select().position(4, 2, 3), com.obrolio.stellarascent.world.AsteroidSurveyorBlockEntity.class, n -> {
            // VisualOnly is set on every call; Live and VisualContacts follow the arguments, and
            // the panel value is the contact count.
            n.putBoolean("VisualOnly", true);
            n.putBoolean("Live", live);
            n.putInt("VisualContacts", contacts);
        });
        panel(s, "surveyor", phase, contacts);
    }

    /** Powers the trail element and sets its style and colour. */
    private static void trail(SceneBuilder s, boolean powered, String style, int colour) {
        s.addInstruction(scene -> scene.forEach(PonderTrail.class, trail -> {
            // All three fields are set together, so a call meant to change one of them must repeat
            // the current values of the others.
            trail.powered = powered;
            trail.style = style;
            trail.color = colour;
        }));
    }

    /** Runs its step once per scene tick until the duration is reached. */
    private static final class Animation extends PonderElementBase {
        private final int duration;
        private final Step step;
        /**
         * t counts the calls already made and is never reset, so the element runs once for its
         * duration and then stays idle in the scene.
         */
        private int t;

        Animation(int duration, Step step) {
            this.duration = duration;
            this.step = step;
            // Hidden because it draws nothing; it only drives its step from tick.
            setVisible(false);
        }

        @Override
        public void tick(PonderScene scene) {
            // Post-increment passes 0 first and duration last, so the step runs duration + 1
            // times, for example 91 calls for a duration of 90.
            if (t <= duration) step.at(scene, t++);
        }
    }

    /** A white line between two points that fades out over its lifetime. */
    private static final class Line extends PonderElementBase implements PonderSceneElement {
        private final Vec3 from, to;
        private final int duration;
        private int age;

        Line(Vec3 from, Vec3 to, int duration) {
            this.from = from;
            this.to = to;
            this.duration = duration;
            // Visible from creation; tick hides it once its age reaches the duration.
            setVisible(true);
        }

        /**
         * All drawing happens in renderLast; the first and layer passes are left empty.
         */
        @Override public void tick(PonderScene scene) { if (++age >= duration) setVisible(false); }
        @Override public void renderFirst(PonderLevel level, MultiBufferSource buffer, GuiGraphics graphics, float partialTicks) {}
        @Override public void renderLayer(PonderLevel level, MultiBufferSource buffer, RenderType type, GuiGraphics graphics, float partialTicks) {}

        @Override
        public void renderLast(PonderLevel level, MultiBufferSource buffer, GuiGraphics graphics, float partialTicks) {
            if (!visible) return;
            // Alpha falls linearly with age, partial tick included: for duration 80 at age 40 it
            // is 255 * 0.5 = 127.5, cast to 127; the clamp keeps it within 0 to 255 once age
            // passes the duration.
            int alpha = (int) (255 * Math.clamp(1 - (age + partialTicks) / duration, 0, 1));
            VertexConsumer lines = buffer.getBuffer(RenderType.lines());
            // The end points are scene coordinates, transformed by the current pose.
            Matrix4f pose = graphics.pose().last().pose();
            // The lines render type takes a normal per vertex; both ends use the unit direction
            // from the start point to the end point.
            Vec3 d = to.subtract(from).normalize();
            lines.addVertex(pose, (float) from.x, (float) from.y, (float) from.z).setColor(255, 255, 255, alpha).setNormal((float) d.x, (float) d.y, (float) d.z);
            lines.addVertex(pose, (float) to.x, (float) to.y, (float) to.z).setColor(255, 255, 255, alpha).setNormal((float) d.x, (float) d.y, (float) d.z);
        }
    }

    private PonderWorkshop() {}
}
