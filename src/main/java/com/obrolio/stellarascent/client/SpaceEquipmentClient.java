/*
 * Handles the client side of the space gear: once per tick it drops cached state when the level
 * changes, forwards alien-mount input, handles the jetpack toggle key, sends body attitude while
 * in free flight, and runs a predicted jetpack burn. Movement code calls thrust() or
 * planetThrust() earlier in the same player tick, which latches the command, attitude and nozzle
 * command that tick() and burn() then read. Server packets fill the pressure, remote-pose and
 * tether caches, and constrain() uses the tether cache to limit velocities. Item tooltips also get
 * control hints built from the current key bindings.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.network.AlienMountInputPacket;
import com.obrolio.stellarascent.network.CabinPressurePacket;
import com.obrolio.stellarascent.network.JetpackInputPacket;
import com.obrolio.stellarascent.network.JetpackPosePacket;
import com.obrolio.stellarascent.network.TetherStatePacket;
import com.obrolio.stellarascent.physics.TetherConstraint;
import com.obrolio.stellarascent.universe.FreeAttitude;
import com.obrolio.stellarascent.universe.UniverseTravel;
import com.obrolio.stellarascent.world.oxygen.JetpackNozzles;
import com.obrolio.stellarascent.world.oxygen.PlayerTethers;
import com.obrolio.stellarascent.world.oxygen.SpaceHelmet;
import com.obrolio.stellarascent.world.huge.ProceduralAlienEntity;
import com.obrolio.stellarascent.world.oxygen.SpaceJetpack;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.simulated_team.simulated.content.blocks.rope.strand.client.ClientLevelRopeManager;
import dev.simulated_team.simulated.content.blocks.rope.strand.client.ClientRopeStrand;
import dev.simulated_team.simulated.content.items.rope.RopeItem.RopeItem;

import gravitychanger.api.GravityChangerAPI;
import gravitychanger.util.RotationUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.lwjgl.glfw.GLFW;

/**
 * Client-side space operation: keybinds, jetpack input, and prediction.
 * <p>The server advances the authority (see {@link SpaceJetpack}); this mirrors the same
 * burn locally so it is felt on the next frame.</p>
 */
@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT)
public final class SpaceEquipmentClient {
    /**
     * Read only in tick(), where each queued press toggles the jetpack locally and sends a toggle
     * packet.
     */
    public static final KeyMapping TOGGLE = new KeyMapping("key.stellarascent.jetpack",
            GLFW.GLFW_KEY_J, "key.categories.stellarascent");
    /** Discoverable descent; Space remains vertical ascent. */
    public static final KeyMapping DOWN = new KeyMapping(
            "key.stellarascent.jetpack_down", GLFW.GLFW_KEY_LEFT_CONTROL,
            "key.categories.stellarascent");

    private SpaceEquipmentClient() {}

    /**
     * Holds only attached tethers, keyed by player UUID; tether() removes an entry on detach, and
     * a level change clears the map.
     */
    private static final Map<UUID, TetherStatePacket> ropes = new HashMap<>();
    /** Level the cached client state belongs to; a change clears it. */
    private static ClientLevel world;
    /**
     * Last cabin-pressure sample and the local player tick after which it counts as stale.
     */
    private static CabinPressurePacket pressure;
    private static int pressureUntil;

    /**
     * Keeps the packet valid for 7 local ticks; received at tickCount 100, it is used through tick
     * 107. It is dropped when there is no local player.
     */
    public static void pressure(CabinPressurePacket packet) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null) {
            pressure = packet;
            pressureUntil = player.tickCount + 7;
        }
    }

    /** Most recent bounded pressure estimate for one dynamic ship. */
    public static Vec3 pressure(UUID ship) {
        // Gives the acceleration only while the sample is fresh and belongs to the requested ship,
        // so a stale sample or another ship yields zero.
        LocalPlayer player = Minecraft.getInstance().player;
        return player != null && pressure != null && player.tickCount <= pressureUntil
                && pressure.ship().equals(ship)
                ? pressure.acceleration() : Vec3.ZERO;
    }

    /**
     * Blends from previous to rotation over 0.2 s of render-clock time, starting at started; the
     * entry expires after the local player tick until.
     */
    private record RemotePose(Quaterniond previous, Quaterniond rotation,
                              double started, int until) {}

    private static final Map<UUID, RemotePose> poses = new HashMap<>();

    /** Blend one authoritative pose sample into the remote player's attitude. */
    public static void pose(JetpackPosePacket packet) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        // A non-free sample removes the entry, so remotePose() returns null for that player from
        // then on.
        if (!packet.free()) {
            poses.remove(packet.player());
            return;
        }
        // A new sample blends from whatever attitude is shown right now, even mid-blend, so the
        // displayed pose does not jump. The first sample starts and ends at its own attitude.
        RemotePose old = poses.get(packet.player());
        double now = StellarRenderClock.seconds();
        Quaterniond previous = old == null ? new Quaterniond(packet.attitude())
                : samplePose(old, now);
        // The pose expires 20 local ticks after the last sample arrives.
        poses.put(packet.player(), new RemotePose(previous, new Quaterniond(packet.attitude()),
                now, mc.player.tickCount + 20));
    }

    /**
     * Blend fraction is (now - started) / 0.2, clamped to [0, 1]; 0.05 s after a sample the pose
     * is a quarter of the way to the target. It slerps a copy, so the stored quaternion is left
     * unchanged.
     */
    private static Quaterniond samplePose(RemotePose pose, double now) {
        return new Quaterniond(pose.previous)
                .slerp(pose.rotation, Math.clamp((now - pose.started) / 0.2, 0.0, 1.0));
    }

    /** Server-authoritative attitude for another weightless player. */
    public static Quaterniond remotePose(Entity entity) {
        Minecraft mc = Minecraft.getInstance();
        // The local player, a missing player and the avatar preview never use the remote pose.
        if (entity == mc.player || mc.player == null || AvatarPreview.active()) return null;
        RemotePose pose = poses.get(entity.getUUID());
        // An expired or unknown entry gives null.
        return pose == null || pose.until < mc.player.tickCount ? null
                : samplePose(pose, StellarRenderClock.seconds());
    }

    /** Local body attitude in its active gravity frame. */
    public static Quaterniond bodyPose(Player player) {
        // Free-flight camera rotation takes precedence, then the cabin rotation, then the upright
        // pose built from the body yaw.
        if (FreeFlightCamera.active(player)) {
            return FreeFlightCamera.bodyRotation(1.0f);
        }
        if (ClientSpacewalk.cabin(player)) {
            return new Quaterniond(ClientSpacewalk.cabinRotation(1.0f, player.yBodyRot, 0.0f));
        }
        Direction gravity = GravityChangerAPI.getGravityDirection(player);
        // Upright mode follows the Gravity API transform of the body yaw.
        Vec3 forward = RotationUtil.vecPlayerToWorld(
                new Vec3(0.0, 0.0, 1.0).yRot(
                        (float) Math.toRadians(-player.yBodyRot)), gravity);
        // Up is the opposite of gravity, and FreeAttitude.fromLook builds the quaternion from this
        // up and the forward vector.
        Vec3 up = Vec3.atLowerCornerOf(gravity.getOpposite().getNormal());
        return FreeAttitude.fromLook(
                new Vector3d(forward.x, forward.y, forward.z), new Vector3d(up.x, up.y, up.z));
    }

    /**
     * Last tick that burned; burn() uses it to send at most one burn per tick. Integer.MIN_VALUE
     * matches no real tick.
     */
    private static int burned = Integer.MIN_VALUE;
    /**
     * Tick of the last command latched by thrust(); tick(), burn() and lastCommand() compare it to
     * the current tick.
     */
    private static int commandTick = Integer.MIN_VALUE;
    /**
     * Previous free-flight state, so one more pose packet goes out after free flight ends.
     */
    private static boolean wasFree;

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        // On a level change, every cache and latch is reset, so packets from the old level cannot
        // affect the new one.
        if (world != mc.level) {
            ropes.clear();
            poses.clear();
            wasFree = false;
            pressure = null;
            world = mc.level;
            commandTick = burned = Integer.MIN_VALUE;
            lastThrust = lastCommand = Vec3.ZERO;
        }
        if (mc.player == null) return;
        // A rider steering an alien sends its movement keys each tick; Space climbs and Ctrl
        // (sprint) descends.
        if (mc.player.getVehicle() instanceof ProceduralAlienEntity alien && alien.getControllingPassenger() == mc.player) {
            // Vertical axis is 1 while jumping, -1 while sprint is held, otherwise 0; the jump
            // flag is also sent on its own.
            PacketDistributor.sendToServer(new AlienMountInputPacket(mc.player.input.leftImpulse, mc.player.input.forwardImpulse,
                    mc.player.input.jumping ? 1.0f : mc.options.keySprint.isDown() ? -1.0f : 0.0f, mc.player.input.jumping));
        }

        // Drains every queued press; presses made while a screen is open are consumed and ignored.
        while (TOGGLE.consumeClick()) {
            if (mc.screen == null) {
                SpaceJetpack.toggleLocal(mc.player);
                PacketDistributor.sendToServer(new JetpackInputPacket(true, Vec3.ZERO));
            }
        }

        boolean free = FreeFlightCamera.active(mc.player);
        // Sends every fourth tick while free, and also at the first such tick after leaving free
        // flight. wasFree changes only when a packet is sent, so the exit goes out once with free
        // set to false.
        if ((free || wasFree) && mc.player.tickCount % 4 == 0) {
            PacketDistributor.sendToServer(new JetpackInputPacket(
                    false, Vec3.ZERO, bodyPose(mc.player), free, Vec3.ZERO));
            wasFree = free;
        }

        // The current-tick command is latched by thrust(); an idle tick clears the latch
        // instead of keeping the stale payload forever.
        if (commandTick < mc.player.tickCount) {
            lastThrust = Vec3.ZERO;
            lastCommand = Vec3.ZERO;
        }
        Vec3 translation = commandTick == mc.player.tickCount ? lastCommand : Vec3.ZERO;
        // A burn needs an active jetpack, no open screen, and a translation or turn command above
        // 1e-8 squared length; otherwise the jetpack effects stop.
        if (SpaceJetpack.active(mc.player) && mc.screen == null
                && translation.lengthSqr() + FreeFlightCamera.turnCommand().lengthSqr()
                > 1.0e-8) {
            burn(mc.player, translation);
        } else {
            JetpackEffects.stop(mc.player.getUUID());
        }
    }

    /** Thrust commanded by another local mover using the shared thruster model. */
    public static Vec3 thrust(Player player, Vec3 worldDirection) {
        // Returns zero without latching anything when the jetpack is off, a screen is open, or the
        // direction is under 1e-8 squared length.
        if (!SpaceJetpack.active(player) || Minecraft.getInstance().screen != null
                || worldDirection.lengthSqr() < 1.0e-8) return Vec3.ZERO;
        Vec3 direction = worldDirection;
        // Downward thrust is refused inside an atmosphere unless in a cabin.
        if (!ClientSpacewalk.cabin(player)
                && PlanetAtmosphere.pressure(player.position()) > 0.001
                && direction.y < -0.05) return Vec3.ZERO;
        lastCommand = direction;
        commandTick = player.tickCount;
        Quaterniond q = bodyPose(player);
        // Copies the attitude used here, so burn() sends the same pose the force was computed
        // with.
        thrustPose.set(q);
        // The world command is rotated into the body frame, the nozzles allocate force there
        // together with the turn command, and the force is rotated back to world space.
        var local = q.transformInverse(new org.joml.Vector3d(
                direction.x, direction.y, direction.z));
        nozzleCommand = new Vec3(local.x, local.y, local.z);
        var thrust = JetpackNozzles.allocate(new Vec3(local.x, local.y, local.z),
                FreeFlightCamera.turnCommand()).force();
        var world = q.transform(new org.joml.Vector3d(
                thrust.x, thrust.y, thrust.z));
        lastThrust = new Vec3(world.x, world.y, world.z);
        return lastThrust;
    }

    /**
     * Shared by thrust(), burn() and tick(); thrustPose is one reused instance that each thrust()
     * call overwrites.
     */
    private static Quaterniond thrustPose = new Quaterniond();
    private static Vec3 nozzleCommand = Vec3.ZERO;
    private static Vec3 lastThrust = Vec3.ZERO;
    private static Vec3 lastCommand = Vec3.ZERO;

    private static void burn(Player player, Vec3 direction) {
        // Repeated calls in the same tick do nothing, so each tick sends one packet and spends one
        // unit of air.
        if (burned == player.tickCount) return;
        burned = player.tickCount;
        // Uses the pose latched by thrust() when a command came this tick, otherwise the current
        // body pose.
        PacketDistributor.sendToServer(new JetpackInputPacket(
                false, direction, commandTick == player.tickCount ? thrustPose : bodyPose(player),
                FreeFlightCamera.active(player), FreeFlightCamera.turnCommand()));
        JetpackEffects.burn(player.getUUID(), commandTick == player.tickCount
                ? nozzleCommand : Vec3.ZERO,
                FreeFlightCamera.turnCommand());
        // Predicted fuel use.
        var stack = player.getItemBySlot(EquipmentSlot.CHEST);
        // Predicts fuel use by taking one unit of air from the chest-slot item, ahead of the
        // server.
        SpaceJetpack.air(stack, SpaceJetpack.air(stack) - 1);
    }

    public static Vec3 lastCommand() {
        LocalPlayer p = Minecraft.getInstance().player;
        // Accepts a command from this tick or the previous one. With commandTick 50 the command is
        // returned at tick 51 but not at 52, though tick() also zeroes the field once a tick
        // passes without thrust().
        return p != null && commandTick >= p.tickCount - 1 ? lastCommand : Vec3.ZERO;
    }

    /**
     * World-frame force from the last thrust() call; tick() zeroes it after a tick with no
     * command.
     */
    public static Vec3 lastThrust() { return lastThrust; }

    /** Predict planet flight in the gravity-relative acceleration basis. */
    public static void planetThrust(Player player, Vec3 input) {
        Minecraft mc = Minecraft.getInstance();
        // Runs only for the local player with no screen open, while not riding or sleeping, and
        // with an active jetpack.
        if (player != mc.player || mc.screen != null || player.isPassenger()
                || player.isSleeping() || !SpaceJetpack.active(player)) return;
        // Horizontal input comes from the argument and vertical input only from the jump key; the
        // vector is turned by body yaw and then mapped through the gravity direction into world
        // space.
        Vec3 local = new Vec3(input.x, mc.options.keyJump.isDown() ? 1.0 : 0.0, input.z)
                .yRot((float) Math.toRadians(-player.yBodyRot));
        Vec3 world = RotationUtil.vecPlayerToWorld(local, GravityChangerAPI.getGravityDirection(player));
        Vec3 force = thrust(player, world);
        // A refused or empty command changes nothing.
        if (force.lengthSqr() == 0) return;
        // The force is brought back into the gravity-relative frame and scaled per axis; a
        // relative force of (1, 1, 0) adds (0.003, 0.081, 0) to the motion.
        Vec3 relative = RotationUtil.vecWorldToPlayer(force, GravityChangerAPI.getGravityDirection(player));
        // Applied locally so the burn is felt without waiting for the server.
        player.setDeltaMovement(player.getDeltaMovement().add(new Vec3(
                relative.x * 0.003, relative.y * 0.081, relative.z * 0.003)));
    }

    public static void tether(TetherStatePacket p) {
        // Only attached tethers are stored, so a detach packet removes the player's entry.
        if (p.attached()) ropes.put(p.player(), p);
        else ropes.remove(p.player());
    }

    /**
     * Ship sub-level for the tether, or null when there is no level, no container, or no sub-level
     * with that id.
     */
    private static SubLevel body(TetherStatePacket rope) {
        ClientLevel l = Minecraft.getInstance().level;
        var c = l == null ? null : SubLevelContainer.getContainer(l);
        return c == null ? null : c.getSubLevel(rope.ship());
    }

    /** Client mirror of {@link TetherConstraint#velocity} over one 0.05 s step. */
    public static Vec3 constrain(Player p, Vec3 velocity) {
        // 0.05 s is one tick at 20 ticks per second.
        return constrain(p, velocity, 0.05);
    }

    /** Constrains the player's velocity to their tether over the given time step. */
    public static Vec3 constrain(Player p, Vec3 velocity, double seconds) {
        // Without a tether, or with a missing ship body that is not a world tether, the velocity
        // passes through unchanged.
        TetherStatePacket rope = ropes.get(p.getUUID());
        if (rope == null) return velocity;
        SubLevel b = body(rope);
        // A terrestrial tether has no ship body; it is marked by PlayerTethers.WORLD.
        if (b == null && !rope.ship().equals(PlayerTethers.WORLD)) return velocity;
        Vec3 carrier;
        Vec3 carrierV;
        double length;
        // A spacewalking local player outside a cabin is solved in the ship's render frame, from
        // the rendered feet position raised by half the body height along the body's up axis.
        if (p == Minecraft.getInstance().player
                && b instanceof ClientSubLevel ship
                && ClientSpacewalk.active(p) && !ClientSpacewalk.cabin(p)) {
            Vec3 rendered = ClientSpacewalk.freeFeet(p, 1.0f);
            if (rendered != null) {
                // Solve in the ship's render frame, relative to the anchor's velocity.
                rendered = rendered.add(UniverseTravel.rotate(bodyPose(p),
                        new Vec3(0, p.getBbHeight() * 0.5, 0)));
                Pose3dc pose = ship.renderPose(1.0f);
                Vec3 local = pose.transformPositionInverse(rendered);
                var linear = Sable.HELPER.getVelocity(p.level(),
                        b, new org.joml.Vector3d(rope.anchor().x, rope.anchor().y, rope.anchor().z),
                        new org.joml.Vector3d());
                Vec3 anchorVelocity = new Vec3(linear.x, linear.y, linear.z);
                // Velocity is taken relative to the anchor's, rotated into ship-local axes with
                // the conjugate orientation, and constrained against a stationary anchor. If
                // freeFeet() gives null, the logical path below is used instead.
                Vec3 body = velocity.subtract(anchorVelocity);
                Vec3 ropeLocal = UniverseTravel.rotate(
                        new Quaterniond(pose.orientation()).conjugate(), body);
                Vec3 correction = TetherConstraint.velocity(
                        local, ropeLocal, rope.anchor(), Vec3.ZERO, rope.length(), seconds);
                // Back to the world frame, carried along with the anchor.
                correction = UniverseTravel.rotate(new Quaterniond(pose.orientation()), correction);
                return correction.add(anchorVelocity);
            }
        }
        // A world tether has a fixed anchor with zero velocity.
        if (b == null) {
            carrier = rope.anchor();
            carrierV = Vec3.ZERO;
            length = rope.length();
            // Follow the shape of the strand that starts at this anchor, if any.
            var strands = ClientLevelRopeManager.getOrCreate(Minecraft.getInstance().level)
                    .getAllStrands();
            // Only the first strand starting within 1 block of the anchor with more than two
            // points is considered; the loop stops after it even if the distance check below
            // rejects it.
            for (ClientRopeStrand strand : strands) {
                if (strand.startAttachment != null
                        && strand.startAttachment.distanceToSqr(rope.anchor()) < 1.0
                        && strand.getPoints().size() > 2) {
                    List<Vec3> points = strand.getPoints().stream().map(q -> {
                        var v = q.renderPos(1.0f, new org.joml.Vector3d());
                        return new Vec3(v.x, v.y, v.z);
                    }).toList();
                    // When the strand's first rendered point is within 8 blocks of the anchor, the
                    // anchor and length become those returned by TetherConstraint.lastSpan for the
                    // points and tether length.
                    if (points.getFirst().distanceToSqr(carrier) < 64.0) {
                        var span = TetherConstraint.lastSpan(points, length);
                        carrier = span.anchor();
                        length = span.length();
                    }
                    break;
                }
            }
        } else {
            // A ship tether's anchor is moved into world space by the ship's logical pose, and
            // Sable supplies the anchor's velocity.
            carrier = b.logicalPose().transformPosition(rope.anchor());
            var anchorV = Sable.HELPER.getVelocity(p.level(),
                    b, new org.joml.Vector3d(rope.anchor().x, rope.anchor().y, rope.anchor().z),
                    new org.joml.Vector3d());
            carrierV = new Vec3(anchorV.x, anchorV.y, anchorV.z);
            length = rope.length();
        }
        // The constraint acts on the body centre, the position raised by half the bounding-box
        // height.
        return TetherConstraint.velocity(p.position().add(0, p.getBbHeight() * 0.5, 0),
                velocity, carrier, carrierV, length, seconds);
    }

    /** Whether this endpoint terminates at a player. */
    public static boolean playerRope(Vec3 anchor) {
        // True when any cached tether anchor lies within 1 block of the endpoint; null gives
        // false.
        return anchor != null && ropes.values().stream()
                .anyMatch(r -> r.anchor().distanceToSqr(anchor) < 1.0);
    }

    /** Snapshot of all known player tethers. */
    public static List<TetherStatePacket> tethers() {
        // An immutable copy, so callers cannot change the cache.
        return List.copyOf(ropes.values());
    }

    /**
     * Cabin-frame variant of {@link #constrain(Player, Vec3, double)}, in ship-local
     * coordinates with a stationary anchor.
     */
    public static Vec3 constrainCabin(Player player, UUID ship, Vec3 centre, Vec3 relative, double seconds) {
        TetherStatePacket rope = ropes.get(player.getUUID());
        // Applies only when the tether belongs to the given ship; otherwise the relative velocity
        // is returned unchanged.
        return rope == null || !rope.ship().equals(ship) ? relative
                : TetherConstraint.velocity(centre, relative, rope.anchor(), Vec3.ZERO, rope.length(), seconds);
    }

    /** Adds rope, equipment and jetpack control hints to item tooltips. */
    @SubscribeEvent
    public static void tooltip(ItemTooltipEvent event) {
        // Rope items get one extra line, jetpacks and helmets get dye and display hints, and only
        // jetpacks go on to the full control list.
        Item item = event.getItemStack().getItem();
        if (item instanceof RopeItem) {
            event.getToolTip().add(Component.translatable(
                    "item.stellarascent.rope.living_endpoint").withStyle(ChatFormatting.GRAY));
        }
        if (item instanceof SpaceJetpack || item instanceof SpaceHelmet) {
            event.getToolTip().add(Component.translatable(
                    "item.stellarascent.equipment.dye").withStyle(ChatFormatting.GRAY));
            event.getToolTip().add(SpaceEquipmentHud.displayInstruction().copy()
                    .withStyle(ChatFormatting.GRAY));
        }
        if (!(item instanceof SpaceJetpack)) return;

        var lines = event.getToolTip();
        var options = Minecraft.getInstance().options;
        lines.add(Component.translatable("item.stellarascent.jetpack.controls")
                .withStyle(ChatFormatting.AQUA));
        control(lines, "toggle", TOGGLE);
        control(lines, "move", options.keyUp, options.keyDown);
        control(lines, "strafe", options.keyLeft, options.keyRight);
        control(lines, "vertical", options.keyJump, DOWN);
        control(lines, "yaw", FreeFlightCamera.YAW_LEFT, FreeFlightCamera.YAW_RIGHT);
        control(lines, "flip", FreeFlightCamera.FLIP_FORWARD, FreeFlightCamera.FLIP_BACKWARD);
        control(lines, "roll", FreeFlightCamera.ROLL_LEFT, FreeFlightCamera.ROLL_RIGHT);
        lines.add(Component.translatable("item.stellarascent.jetpack.look")
                .withStyle(ChatFormatting.GRAY));
        lines.add(Component.translatable("item.stellarascent.jetpack.coast")
                .withStyle(ChatFormatting.GRAY));
    }

    private static void control(List<Component> lines, String name, KeyMapping... keys) {
        // Each key's label fills the translation arguments in order, so "vertical" gets the jump
        // key and then DOWN.
        Object[] labels = Arrays.stream(keys).map(KeyMapping::getTranslatedKeyMessage).toArray();
        lines.add(Component.translatable(
                "item.stellarascent.jetpack.control." + name, labels).withStyle(ChatFormatting.GRAY));
    }
}
