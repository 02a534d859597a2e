// Plain stand-in for the host mod gravitychanger.util.EntityGravityData: only what this project calls.
package gravitychanger.util;

import gravitychanger.RotationAnimation;
import gravitychanger.api.GravityUpdateEvent;
import gravitychanger.api.RotationParameters;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.common.NeoForge;

/**
 * An entity's gravity: a base direction and strength that commands set, and the current direction
 * and strength after the effects that GravityUpdateEvent listeners apply.
 */
public class EntityGravityData {
    private final Entity entity;
    private final RotationAnimation animation = new RotationAnimation();
    private Direction baseDirection = Direction.DOWN, currentDirection = Direction.DOWN, pendingDirection = Direction.DOWN;
    private double baseStrength = 1.0, currentStrength = 1.0, pendingStrength = 1.0;
    private double directionPriority;
    private RotationParameters pendingParameters = new RotationParameters(true, true, 500);

    public EntityGravityData(Entity entity) { this.entity = entity; }

    public Direction getBaseGravityDirection() { return baseDirection; }
    public void setBaseGravityDirection(Direction d) { baseDirection = d; }
    public double getBaseGravityStrength() { return baseStrength; }
    public void setBaseGravityStrength(double s) { baseStrength = s; }
    public Direction getGravityDirection() { return currentDirection; }
    public double getGravityStrength() { return currentStrength; }
    public RotationAnimation getRotationAnimation() { return animation; }

    /** Effect from a listener: the direction with the highest priority wins. */
    public void applyGravityDirectionEffect(Direction direction, RotationParameters parameters, double priority) {
        if (priority < directionPriority) return;
        directionPriority = priority; pendingDirection = direction;
        if (parameters != null) pendingParameters = parameters;
    }
    /** Effect from a listener: strengths multiply. */
    public void applyGravityStrengthEffect(double multiplier) { pendingStrength *= multiplier; }

    /** Starts from the base values and lets the listeners of GravityUpdateEvent apply their effects. */
    public void updateGravityStatus(boolean sendPacket) {
        pendingDirection = baseDirection; pendingStrength = baseStrength; directionPriority = Double.NEGATIVE_INFINITY;
        NeoForge.EVENT_BUS.post(new GravityUpdateEvent(entity, this));
    }
    /** Makes the computed direction and strength current; a new direction starts a turn. */
    public void applyGravityChange() {
        if (pendingDirection != currentDirection) {
            long now = entity.level() == null ? 0 : entity.level().getGameTime() * 50L;
            animation.startRotationAnimation(currentDirection, pendingDirection, now, pendingParameters.rotationTimeMs());
        }
        currentDirection = pendingDirection; currentStrength = pendingStrength;
    }
    public void commonTick() { updateGravityStatus(true); applyGravityChange(); }
}
