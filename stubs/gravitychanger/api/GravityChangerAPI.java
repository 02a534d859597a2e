// Plain stand-in for the host mod gravitychanger.api.GravityChangerAPI: only what this project calls.
package gravitychanger.api;

import gravitychanger.RotationAnimation;
import gravitychanger.util.EntityGravityData;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;

import java.util.Map;
import java.util.WeakHashMap;

/** Every entity's gravity data, kept per entity. */
public class GravityChangerAPI {
    private static final Map<Entity, EntityGravityData> DATA = new WeakHashMap<>();

    public static EntityGravityData getGravityData(Entity entity) {
        synchronized (DATA) { return DATA.computeIfAbsent(entity, EntityGravityData::new); }
    }
    public static boolean canChangeGravity(Entity entity) { return entity != null; }

    public static Direction getGravityDirection(Entity entity) { return getGravityData(entity).getGravityDirection(); }
    public static double getGravityStrength(Entity entity) { return getGravityData(entity).getGravityStrength(); }
    public static Direction getBaseGravityDirection(Entity entity) { return getGravityData(entity).getBaseGravityDirection(); }
    public static double getBaseGravityStrength(Entity entity) { return getGravityData(entity).getBaseGravityStrength(); }
    public static void setBaseGravityDirection(Entity entity, Direction direction) { getGravityData(entity).setBaseGravityDirection(direction); }
    public static void setBaseGravityStrength(Entity entity, double strength) { getGravityData(entity).setBaseGravityStrength(strength); }
    public static RotationAnimation getRotationAnimation(Entity entity) { return getGravityData(entity).getRotationAnimation(); }
}
