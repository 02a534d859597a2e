/*
 * Converts points and velocities between scene block coordinates, patch-local coordinates,
 * body-local coordinates and AU coordinates in cosmic axes, and carries points from one frame to
 * another. A point goes from scene to local by removing sceneOrigin and undoing sceneOrientation,
 * from local to body through the patch, and from body to AU by applying spin, dividing by blocks
 * per AU and adding bodyAU. The reverse methods undo these steps in the opposite order. The public
 * constructor fixes every field. boosted and freefall build new frames that carry a transport
 * offset and motion, and save and load round-trip all of this through a CompoundTag.
 */
package com.obrolio.stellarascent.world.huge;

import java.util.Objects;

import net.minecraft.nbt.CompoundTag;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/** Conversions between scene (current dimension), body-local, body-relative AU and
 * other-surface scene coordinates. */
public final class HugeSurfaceFrame {
  private final CubeSurface.Patch patch;
  private final Vector3d sceneOrigin;
  private final Quaterniond sceneOrientation;
  /**
   * Rotation from body axes to cosmic axes. It is the identity for remote patches and the frozen
   * rotation for boosted frames.
   */
  private final Quaterniond spin;
  /**
   * AU position of the body center; frames made by boosted or freefall already include their
   * transport offset here.
   */
  private final Vector3d bodyAU;

  private boolean boosted;
  /**
   * AU shift that boosted or freefall added to bodyAU; it stays zero on frames built directly.
   */
  private Vector3d transportOffset = new Vector3d();

  private Vector3d transportVelocity = new Vector3d();
  /**
   * Non-null only on frames made by freefall, which is exactly what freefall() tests.
   */
  private Vector3d referenceAcceleration;

  public boolean freefall() {
    return referenceAcceleration != null;
  }

  public Vector3d transportOffset() {
    return new Vector3d(transportOffset);
  }

  public Vector3d transportVelocity() {
    return new Vector3d(transportVelocity);
  }

  /**
   * Precondition: freefall() is true, because the field is null otherwise.
   */
  public Vector3d referenceAcceleration() {
    return new Vector3d(referenceAcceleration);
  }

  /**
   * The new frame's bodyAU is this frame's bodyAU plus offset, and the motion vectors are stored
   * as copies. Patch, scene origin, orientation and spin carry over, and boosted is false.
   */
  public HugeSurfaceFrame freefall(Vector3dc offset, Vector3dc velocity, Vector3dc acceleration) {
    HugeSurfaceFrame f = new HugeSurfaceFrame(patch, sceneOrigin, sceneOrientation,
      new Vector3d(bodyAU).add(offset), spin);
    f.transportOffset.set(offset);
    f.transportVelocity.set(velocity);
    f.referenceAcceleration = new Vector3d(acceleration);
    return f;
  }

  public boolean boosted() {
    return boosted;
  }

  /**
   * Returns a frame shifted by offset in AU whose spin is replaced by the frozen rotation, so body
   * axes stop turning with the body. It has zero velocity and no acceleration.
   */
  public HugeSurfaceFrame boosted(Vector3dc offset, Quaterniond frozen) {
    HugeSurfaceFrame f = new HugeSurfaceFrame(patch, sceneOrigin, sceneOrientation,
      new Vector3d(bodyAU).add(offset), frozen);
    f.boosted = true;
    f.transportOffset.set(offset);
    return f;
  }

  public HugeSurfaceFrame(CubeSurface.Patch patch, Vector3dc sceneOrigin, Quaterniond sceneOrientation,
      Vector3dc bodyAU, Quaterniond spin) {
    this.patch = Objects.requireNonNull(patch);
    this.sceneOrigin = new Vector3d(sceneOrigin);
    this.bodyAU = new Vector3d(bodyAU);
    this.sceneOrientation = valid(sceneOrientation);
    // Remote patches use the identity spin whatever is passed in.
    this.spin = patch.remote() ? new Quaterniond() : valid(spin);
    if (!this.sceneOrigin.isFinite() || !this.bodyAU.isFinite()) {
      throw new IllegalArgumentException("Nonfinite frame");
    }
  }

  private static Quaterniond valid(Quaterniond q) {
    // Rejects NaN, infinite or near-zero quaternions. The stored copy is normalized, so (0,0,0,2)
    // becomes (0,0,0,1), and the argument itself is left unchanged.
    if (!Double.isFinite(q.lengthSquared()) || q.lengthSquared() < 0.5) {
      throw new IllegalArgumentException("Invalid orientation");
    }
    return new Quaterniond(q).normalize();
  }

  public CubeSurface.Patch patch() {
    return patch;
  }

  public Quaterniond bodyToSceneRotation() {
    return new Quaterniond(sceneOrientation).mul(patch.orientation().conjugate());
  }

  public Quaterniond sceneToCosmic() {
    // Composes scene to local to body to cosmic rotations, applied right to left. It has no
    // translation, so it suits directions and velocities.
    return new Quaterniond(spin).mul(patch.orientation()).mul(new Quaterniond(sceneOrientation).conjugate());
  }

  public Quaterniond cosmicToScene() {
    return sceneToCosmic().conjugate();
  }

  public Vector3d sceneToLocal(Vector3dc point) {
    // Example: with origin (10,64,10) and identity orientation, scene point (12,64,10) becomes
    // local (2,0,0).
    return new Quaterniond(sceneOrientation).conjugate().transform(new Vector3d(point).sub(sceneOrigin));
  }

  public Vector3d localToScene(Vector3dc point) {
    return new Quaterniond(sceneOrientation).transform(new Vector3d(point)).add(sceneOrigin);
  }

  public Vector3d sceneToBody(Vector3dc point) {
    return patch.toBody(sceneToLocal(point));
  }

  public Vector3d bodyToScene(Vector3dc point) {
    return localToScene(patch.fromBody(new Vector3d(point)));
  }

  public Vector3d sceneToAU(Vector3dc point) {
    // Example: with identity spin, a body point blocksPerAU blocks along +x lands exactly 1 AU
    // from bodyAU along x.
    return new Quaterniond(spin).transform(sceneToBody(point))
      .div(WorldScale.HUGE.blocksPerAU()).add(bodyAU);
  }

  public Vector3d auToScene(Vector3dc point) {
    Vector3d relative = new Vector3d(point).sub(bodyAU).mul(WorldScale.HUGE.blocksPerAU());
    return bodyToScene(new Quaterniond(spin).conjugate().transform(relative));
  }

  public Vector3d bodyCenterInScene() {
    return bodyToScene(new Vector3d());
  }

  public Vector3d transferTo(HugeSurfaceFrame target, Vector3dc point) {
    // Frames on different bodies share only AU coordinates, so the point is routed through them.
    if (patch.surface().body() != target.patch.surface().body()) {
      return target.auToScene(sceneToAU(point));
    }
    Vector3d body = sceneToBody(point);
    // Whenever the spins differ (one side remote or boosted), body axes are re-expressed through
    // cosmic axes.
    if (!spin.equals(target.spin)) {
      new Quaterniond(target.spin).conjugate().mul(spin).transform(body);
    }
    // The difference of the two transport offsets, in blocks and expressed in the target's body
    // axes, moves the point from this frame's shifted body onto the target's. Equal offsets add
    // nothing.
    Vector3d translation = new Vector3d(transportOffset).sub(target.transportOffset)
      .mul(WorldScale.HUGE.blocksPerAU());
    new Quaterniond(target.spin).conjugate().transform(translation);
    body.add(translation);
    return target.bodyToScene(body);
  }

  public Vector3d relativeVelocityToAU(Vector3dc blocksPerSecond) {
    // Only rotation and scaling apply, with no bodyAU, because a velocity has no origin.
    return sceneToCosmic().transform(new Vector3d(blocksPerSecond))
      .div(WorldScale.HUGE.blocksPerAU());
  }

  public Vector3d relativeVelocityToScene(Vector3dc auPerSecond) {
    return cosmicToScene().transform(new Vector3d(auPerSecond))
      .mul(WorldScale.HUGE.blocksPerAU());
  }

  public CompoundTag save() {
    CompoundTag n = new CompoundTag();
    // load rejects any version other than 1.
    n.putInt("Version", 1);
    n.putLong("Body", patch.surface().body());
    n.putLong("Half", patch.surface().halfExtent());
    n.putInt("Face", patch.face().ordinal());
    n.putLong("U", patch.originU());
    n.putLong("V", patch.originV());
    n.putLong("H", patch.originHeight());
    savedVector(n, "Origin", sceneOrigin);
    // bodyAU is saved without the offset because load passes the offset back to boosted or
    // freefall, which add it again.
    savedVector(n, "BodyAU", new Vector3d(bodyAU).sub(transportOffset));
    savedVector(n, "Offset", transportOffset);
    savedVector(n, "Velocity", transportVelocity);
    savedQuaternion(n, "Orientation", sceneOrientation);
    // For boosted frames this is the frozen spin, which load hands back to boosted.
    savedQuaternion(n, "Spin", spin);
    n.putBoolean("Boosted", boosted);
    n.putBoolean("Freefall", freefall());
    if (freefall()) savedVector(n, "Acceleration", referenceAcceleration);
    return n;
  }

  public static HugeSurfaceFrame load(CompoundTag n) {
    // Face ordinals outside the enum are rejected here, before they are used as an array index.
    if (n.getInt("Version") != 1 || n.getInt("Face") < 0
        || n.getInt("Face") >= CubeSurface.Face.values().length) {
      throw new IllegalArgumentException("Invalid saved ship frame");
    }
    CubeSurface.Patch patch = new CubeSurface.Patch(
      new CubeSurface(n.getLong("Body"), n.getLong("Half")), CubeSurface.Face.values()[n.getInt("Face")],
      n.getLong("U"), n.getLong("V"), n.getLong("H"));
    HugeSurfaceFrame result = new HugeSurfaceFrame(patch, savedVector(n, "Origin"),
      savedQuaternion(n, "Orientation"), savedVector(n, "BodyAU"), savedQuaternion(n, "Spin"));
    Vector3d offset = savedVector(n, "Offset");
    Vector3d velocity = savedVector(n, "Velocity");
    // Acceleration is read even when it was not saved; a missing key reads as 0, so the finiteness
    // check still passes.
    Vector3d acceleration = savedVector(n, "Acceleration");
    if (!offset.isFinite() || !velocity.isFinite() || !acceleration.isFinite()) {
      throw new IllegalArgumentException("Nonfinite saved ship motion");
    }
    // Boosted is tested first, so a tag with both flags set loads as boosted.
    if (n.getBoolean("Boosted")) return result.boosted(offset, savedQuaternion(n, "Spin"));
    return n.getBoolean("Freefall")
      ? result.freefall(offset, velocity, acceleration)
      : result;
  }

  private static void savedVector(CompoundTag n, String key, Vector3dc v) {
    n.putDouble(key + "X", v.x());
    n.putDouble(key + "Y", v.y());
    n.putDouble(key + "Z", v.z());
  }

  private static Vector3d savedVector(CompoundTag n, String key) {
    return new Vector3d(n.getDouble(key + "X"), n.getDouble(key + "Y"), n.getDouble(key + "Z"));
  }

  private static void savedQuaternion(CompoundTag n, String key, Quaterniond q) {
    n.putDouble(key + "X", q.x);
    n.putDouble(key + "Y", q.y);
    n.putDouble(key + "Z", q.z);
    n.putDouble(key + "W", q.w);
  }

  private static Quaterniond savedQuaternion(CompoundTag n, String key) {
    return new Quaterniond(n.getDouble(key + "X"), n.getDouble(key + "Y"),
      n.getDouble(key + "Z"), n.getDouble(key + "W"));
  }

  /** Choose the 16-block-aligned patch around a body-local point. */
  public static CubeSurface.Patch around(CubeSurface surface, Vector3dc bodyPosition) {
    CubeSurface.Point point = surface.fromBody(new Vector3d(bodyPosition));
    // floorDiv rounds negatives down as well: u = -1.5 floors to -2, and floorDiv(-2, 16) * 16
    // gives -16, while 17.0 gives 16.
    long u = Math.floorDiv((long) Math.floor(point.u()), 16) * 16L;
    long v = Math.floorDiv((long) Math.floor(point.v()), 16) * 16L;
    // At or below height 1040, u and v are clamped to [-halfExtent, halfExtent - 1]; higher points
    // keep their unclamped cell.
    if (point.height() <= 1040.0) {
      u = Math.clamp(u, -surface.halfExtent(), surface.halfExtent() - 1L);
      v = Math.clamp(v, -surface.halfExtent(), surface.halfExtent() - 1L);
    }
    long h = Math.floorDiv((long) Math.floor(point.height()), 16) * 16L;
    // When InteriorLayers.end accepts the height and it is not lower than END_BASE - 256, h
    // becomes the end base at this face, u and v, rounded down to a multiple of 16.
    if (InteriorLayers.end(point.height()) && point.height() >= InteriorLayers.END_BASE - 256) {
      h = Math.floorDiv((long) InteriorLayers.endBase(point.face(), point.u(), point.v()), 16)
        * 16L;
    }
    return new CubeSurface.Patch(surface, point.face(), u, v, h);
  }
}
