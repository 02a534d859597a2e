/*
 * Immutable rectangle with a centre, perpendicular unit axes right and up, and a size; its normal
 * is right × up. It maps points from one aperture to another, turning them half a turn about the
 * local up axis so they come out the far side. It tests whether a segment passes through the
 * rectangle, using coordinates local to the aperture. It also provides sizing helpers and an NBT
 * round trip.
 */
package com.obrolio.stellarascent.world.portal;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3d;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;

/** A finite, rotated rectangular opening on a planet. */
public record GatewayGeometry(int planet, Vec3 center, Vec3 right, Vec3 up, double width, double height) {
    public GatewayGeometry(int planet, Vec3 center, Vec3 right, Vec3 up, double width, double height) {
        // The rules: planet ≥ 0, finite vectors, width and height in [2, 4096], axes of unit
        // length, and axes perpendicular, all within 1e-5.
        if (planet < 0 || !finite(center) || !finite(right) || !finite(up) || !Double.isFinite(width)
                || !Double.isFinite(height) || width < 2.0 || height < 2.0 || width > 4096.0 || height > 4096.0
                || Math.abs(right.lengthSqr() - 1.0) > 1.0E-5 || Math.abs(up.lengthSqr() - 1.0) > 1.0E-5
                || Math.abs(right.dot(up)) > 1.0E-5)
            throw new IllegalArgumentException("Invalid portal aperture");
        this.planet = planet;
        this.center = center;
        this.right = right;
        this.up = up;
        this.width = width;
        this.height = height;
    }

    private static boolean finite(Vec3 v) {
        return Double.isFinite(v.x) && Double.isFinite(v.y) && Double.isFinite(v.z);
    }

    public Vec3 normal() {
        return right.cross(up);
    }

    public Quaterniond basis() {
        Vec3 n = normal();
        // JOML takes these arguments column by column, so the columns are right, up and normal;
        // the quaternion maps local x, y, z onto them.
        return new Quaterniond().setFromNormalized(new Matrix3d(
                right.x, right.y, right.z, up.x, up.y, up.z, n.x, n.y, n.z));
    }

    public Quaterniond rotationTo(GatewayGeometry target) {
        // Undo this basis, turn half a turn about local Y, then apply the target basis; local (a,
        // b, c) becomes (−a, b, −c) in the target.
        return target.basis().rotateY(Math.PI).mul(basis().conjugate());
    }

    public Vec3 transform(Vec3 point, GatewayGeometry target) {
        return target.center.add(rotate(rotationTo(target), point.subtract(center)));
    }

    /** Returns true only when the segment crosses this aperture's plane inside its rectangle. */
    public boolean crosses(Vec3 before, Vec3 after, double horizontalRadius, double verticalRadius) {
        return crossesLocal(local(before), local(after), horizontalRadius, verticalRadius);
    }

    public Vec3 local(Vec3 point) {
        Vec3 delta = point.subtract(center);
        // With unit, perpendicular axes, z is the signed distance from the plane along the normal.
        return new Vec3(delta.dot(right), delta.dot(up), delta.dot(normal()));
    }

    public boolean crossesLocal(Vec3 before, Vec3 after, double horizontalRadius, double verticalRadius) {
        // Returns false for points on the same side, segments parallel to the plane, and a start
        // on the plane; an end on the plane can still count.
        if (before.z * after.z > 0.0 || Math.abs(before.z - after.z) < 1.0E-9 || Math.abs(before.z) < 1.0E-9)
            return false;
        // Fraction where z reaches zero: z going from 2 to −1 gives 2/3.
        Vec3 at = before.lerp(after, before.z / (before.z - after.z));
        double tolerance = 0.00001;
        // The radii shrink the usable rectangle: width 4 with horizontalRadius 0.5 allows |x| up
        // to 1.5, plus the tolerance.
        return Math.abs(at.x) + horizontalRadius <= width * 0.5 + tolerance
                && Math.abs(at.y) + verticalRadius <= height * 0.5 + tolerance;
    }

    public static double size(double extent) {
        // Extent 10 gives 32; extent 1 gives 14, raised to the 16 minimum.
        return Math.max(16.0, extent * 2.0 + 12.0);
    }

    /** Half the forward extent plus a speed-scaled lead clamped to 24..128. */
    public static double ahead(double forwardExtent, double speed) {
        // forwardExtent 20 at speed 4 gives 10 + 24 = 34, since 12 is raised to 24; at speed 50,
        // 150 is clamped to 128.
        return forwardExtent * 0.5 + Math.clamp(speed * 3.0, 24.0, 128.0);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("Planet", planet);
        put(tag, "Center", center);
        put(tag, "Right", right);
        put(tag, "Up", up);
        tag.putDouble("Width", width);
        tag.putDouble("Height", height);
        return tag;
    }

    public static GatewayGeometry load(CompoundTag tag) {
        return new GatewayGeometry(tag.getInt("Planet"), get(tag, "Center"),
                get(tag, "Right"), get(tag, "Up"), tag.getDouble("Width"), tag.getDouble("Height"));
    }

    public static void put(CompoundTag tag, String key, Vec3 v) {
        CompoundTag coords = new CompoundTag();
        coords.putDouble("X", v.x);
        coords.putDouble("Y", v.y);
        coords.putDouble("Z", v.z);
        tag.put(key, coords);
    }

    public static Vec3 get(CompoundTag tag, String key) {
        CompoundTag coords = tag.getCompound(key);
        // A missing key reads as a zero vector because absent compound values default to zero.
        return new Vec3(coords.getDouble("X"), coords.getDouble("Y"), coords.getDouble("Z"));
    }

    public static Vec3 rotate(Quaterniondc q, Vec3 v) {
        Vector3d r = q.transform(new Vector3d(v.x, v.y, v.z));
        return new Vec3(r.x, r.y, r.z);
    }
}
