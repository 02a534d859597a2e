/*
 * Sends one tick of a ship's frame to the client. The frame holds a pose, a translation and
 * rotation, a rebase flag, an optional pair of linear and angular momentum vectors, velocity and
 * spin shifts of the moving frame, and an optional proper-acceleration sample. Shorter
 * constructors fill in defaults and chain down to the canonical one, whose compact body validates
 * and copies every mutable JOML value. Encode and decode share one field order, and the handler
 * forwards the decoded packet to HugeShipFrames.receive.
 */
package com.obrolio.stellarascent.network;

import com.obrolio.stellarascent.client.HugeShipFrames;

import dev.ryanhcode.sable.companion.math.Pose3d;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public record HugeShipFramePacket(UUID session, UUID ship, int tick, Pose3d pose,
                                  Vector3d translation, Quaterniond rotation, boolean rebase,
                                  Vector3d linear, Vector3d angular,
                                  Vector3d velocityShift, Vector3d spinShift,
                                  Vector3d properAcceleration) implements CustomPacketPayload {
    public HugeShipFramePacket(UUID session, UUID ship, int tick, Pose3d pose,
                               Vector3d translation, Quaterniond rotation, boolean rebase,
                               Vector3d linear, Vector3d angular,
                               Vector3d velocityShift, Vector3d spinShift) {
        // Shorter forms leave out the proper-acceleration sample.
        this(session, ship, tick, pose, translation, rotation, rebase,
                linear, angular, velocityShift, spinShift, null);
    }
    /**
     * Sets both frame shifts to zero vectors rather than null, because the compact constructor
     * calls isFinite on both shifts.
     */
    public HugeShipFramePacket(UUID session, UUID ship, int tick, Pose3d pose,
                               Vector3d translation, Quaterniond rotation, boolean rebase,
                               Vector3d linear, Vector3d angular) {
        this(session, ship, tick, pose, translation, rotation, rebase,
                linear, angular, new Vector3d(), new Vector3d());
    }
    /**
     * Sends no momentum: linear and angular are both null, which the compact constructor accepts
     * only as a pair.
     */
    public HugeShipFramePacket(UUID session, UUID ship, int tick, Pose3d pose,
                               Vector3d translation, Quaterniond rotation, boolean rebase) {
        this(session, ship, tick, pose, translation, rotation, rebase, null, null);
    }
    /**
     * The shortest form sets rebase to true.
     */
    public HugeShipFramePacket(UUID session, UUID ship, int tick, Pose3d pose,
                               Vector3d translation, Quaterniond rotation) {
        this(session, ship, tick, pose, translation, rotation, true);
    }

    public static final Type<HugeShipFramePacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("stellarascent", "huge_ship_frame"));
    public static final StreamCodec<RegistryFriendlyByteBuf, HugeShipFramePacket> STREAM_CODEC =
            StreamCodec.ofMember(HugeShipFramePacket::encode, HugeShipFramePacket::decode);

    /**
     * Every check throws IllegalArgumentException, so bad received data fails decode by exception.
     * The unit-length tolerance applies to squared length. A quaternion of length 0.995 has
     * 0.990025, within 0.01 of 1, and passes. One of length 0.99 has 0.9801 and fails.
     */
    public HugeShipFramePacket {
        // Copies are taken first, so later changes to the caller's objects cannot reach the
        // packet.
        pose = new Pose3d(pose); translation = new Vector3d(translation); rotation = new Quaterniond(rotation);
        // Momentum is all or nothing: it is rejected if exactly one of linear and angular is null,
        // or if either holds a NaN or infinite component.
        if ((linear == null) != (angular == null)
                || linear != null && (!linear.isFinite() || !angular.isFinite()))
            throw new IllegalArgumentException("Invalid ship momentum");
        linear = linear == null ? null : new Vector3d(linear);
        angular = angular == null ? null : new Vector3d(angular);
        if (!velocityShift.isFinite() || !spinShift.isFinite())
            throw new IllegalArgumentException("Invalid moving-frame momentum shift");
        velocityShift = new Vector3d(velocityShift); spinShift = new Vector3d(spinShift);
        // The acceleration sample is optional; when present it must be finite, and it is then
        // copied.
        if (properAcceleration != null && !properAcceleration.isFinite())
            throw new IllegalArgumentException("Invalid cabin force sample");
        properAcceleration = properAcceleration == null ? null : new Vector3d(properAcceleration);
        // Reject non-finite poses and rotations that are not close to unit length.
        if (!pose.position().isFinite() || !pose.rotationPoint().isFinite()
                || !pose.scale().isFinite()
                || !Double.isFinite(pose.orientation().lengthSquared())
                       || Math.abs(pose.orientation().lengthSquared() - 1) > 1.0e-2
                || !translation.isFinite() || !Double.isFinite(rotation.lengthSquared())
                || Math.abs(rotation.lengthSquared() - 1) > 1.0e-2)
            throw new IllegalArgumentException("Invalid ship frame");
    }

    /**
     * Accessors return fresh copies, and null for absent optional vectors, so callers may change
     * what they receive without touching the packet.
     */
    @Override public Pose3d pose() { return new Pose3d(pose); }
    @Override public Vector3d translation() { return new Vector3d(translation); }
    @Override public Quaterniond rotation() { return new Quaterniond(rotation); }
    @Override public Vector3d linear() { return linear == null ? null : new Vector3d(linear); }
    @Override public Vector3d angular() { return angular == null ? null : new Vector3d(angular); }
    @Override public Vector3d velocityShift() { return new Vector3d(velocityShift); }
    @Override public Vector3d spinShift() { return new Vector3d(spinShift); }
    @Override public Vector3d properAcceleration() {
        return properAcceleration == null ? null : new Vector3d(properAcceleration);
    }

    private void encode(RegistryFriendlyByteBuf b) {
        b.writeUUID(session); b.writeUUID(ship); b.writeInt(tick);
        // Orientation is written as x, y, z, w, the argument order of the Quaterniond constructor
        // used in decode.
        vec(b, pose.position()); Quaterniond q = pose.orientation();
        b.writeDouble(q.x()); b.writeDouble(q.y()); b.writeDouble(q.z()); b.writeDouble(q.w());
        vec(b, pose.rotationPoint()); vec(b, pose.scale()); vec(b, translation);
        b.writeDouble(rotation.x()); b.writeDouble(rotation.y()); b.writeDouble(rotation.z()); b.writeDouble(rotation.w());
        // A flag byte precedes each optional part. The momentum flag covers both vectors together,
        // and acceleration comes last.
        b.writeBoolean(rebase); b.writeBoolean(linear != null);
        if (linear != null) { vec(b, linear); vec(b, angular); }
        vec(b, velocityShift); vec(b, spinShift);
        b.writeBoolean(properAcceleration != null);
        if (properAcceleration != null) vec(b, properAcceleration);
    }

    private static HugeShipFramePacket decode(RegistryFriendlyByteBuf b) {
        UUID session = b.readUUID(), ship = b.readUUID(); int tick = b.readInt();
        Vector3d position = vec(b); Quaterniond q = new Quaterniond(b.readDouble(), b.readDouble(), b.readDouble(), b.readDouble());
        // Java evaluates arguments left to right, so the first vec read here is the rotation point
        // and the second the scale, matching encode.
        Pose3d pose = new Pose3d(position, q, vec(b), vec(b));
        Vector3d translation = vec(b);
        Quaterniond rotation = new Quaterniond(b.readDouble(), b.readDouble(), b.readDouble(), b.readDouble());
        boolean rebase = b.readBoolean(), momentum = b.readBoolean();
        Vector3d linear = momentum ? vec(b) : null, angular = momentum ? vec(b) : null;
        Vector3d velocityShift = vec(b), spinShift = vec(b);
        Vector3d acceleration = b.readBoolean() ? vec(b) : null;
        // Building through the canonical constructor reruns all validation on received data.
        return new HugeShipFramePacket(session, ship, tick, pose, translation, rotation,
                rebase, linear, angular, velocityShift, spinShift, acceleration);
    }
    /**
     * Writes three doubles, x then y then z, 24 bytes per vector.
     */
    private static void vec(RegistryFriendlyByteBuf b, Vector3dc v) { b.writeDouble(v.x()); b.writeDouble(v.y()); b.writeDouble(v.z()); }
    private static Vector3d vec(RegistryFriendlyByteBuf b) { return new Vector3d(b.readDouble(), b.readDouble(), b.readDouble()); }

    /**
     * Runs HugeShipFrames.receive on the game thread, not the network thread.
     */
    public static void handle(HugeShipFramePacket p, IPayloadContext c) { c.enqueueWork(() -> HugeShipFrames.receive(p)); }
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
