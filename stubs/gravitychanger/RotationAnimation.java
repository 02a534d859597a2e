// Plain stand-in for the host mod gravitychanger.RotationAnimation: only what this project calls.
package gravitychanger;

import gravitychanger.util.RotationUtil;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/** The turn from an old gravity frame to a new one over a span of time (milliseconds). */
public class RotationAnimation {
    private final Quaterniond start = new Quaterniond(), end = new Quaterniond();
    private long startTime, endTime;
    private boolean inAnimation;

    /** Starts turning from the old gravity's frame to the new one's. */
    public void startRotationAnimation(Direction oldGravity, Direction newGravity, long now, int durationMs) {
        start.set(RotationUtil.rotation(oldGravity)); end.set(RotationUtil.rotation(newGravity));
        startTime = now; endTime = now + Math.max(0, durationMs);
        inAnimation = durationMs > 0;
    }
    public boolean isInAnimation() { return inAnimation; }
    public void update(long now) { if (inAnimation && now >= endTime) inAnimation = false; }
    /** The frame at the given time: between the old and the new frame, or the current gravity's frame once done. */
    public Quaterniond getCurrentGravityRotation(Direction gravity, long now) {
        if (!inAnimation || endTime <= startTime) return RotationUtil.rotation(gravity);
        double t = Math.min(1, Math.max(0, (now - startTime) / (double) (endTime - startTime)));
        return new Quaterniond(start).slerp(end, t);
    }
    /** The eye offset (entity frame) turned into the world by the given frame. */
    public Vec3 getEyeOffset(Quaterniond rotation, Vec3 localEye, Direction gravity) {
        Vector3d r = rotation.transform(new Vector3d(localEye.x, localEye.y, localEye.z));
        return new Vec3(r.x, r.y, r.z);
    }
}
