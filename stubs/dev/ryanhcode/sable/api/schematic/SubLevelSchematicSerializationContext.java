// Plain stand-in for the host mod dev.ryanhcode.sable.api.schematic.SubLevelSchematicSerializationContext: only what this project calls.
package dev.ryanhcode.sable.api.schematic;

import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.sublevel.SubLevel;
import org.joml.Quaterniondc;
import org.joml.Vector3dc;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

/** What a schematic save or place of sub-levels is doing: how old sub-levels map to new ones. */
public class SubLevelSchematicSerializationContext {
    public enum Type { SAVE, PLACE }

    /** Where one saved sub-level goes: its new corner and orientation, its new id, and how its block positions move. */
    public record SchematicMapping(Vector3dc newCorner, Quaterniondc newOrientation, UUID newId, Function<Object, Object> transform) {}

    private static SubLevelSchematicSerializationContext current;
    private final Type type;
    private final BoundingBox3i bounds;
    private final Map<UUID, SchematicMapping> mappings = new HashMap<>();
    private Function<Object, Object> setupTransform = Function.identity();
    private Function<Object, Object> placeTransform = Function.identity();

    public SubLevelSchematicSerializationContext(Type type, BoundingBox3i bounds) { this.type = type; this.bounds = bounds; }

    public static SubLevelSchematicSerializationContext getCurrentContext() { return current; }
    public static void setCurrentContext(SubLevelSchematicSerializationContext context) { current = context; }

    public Type getType() { return type; }
    public Map<UUID, SchematicMapping> getMappings() { return mappings; }
    public SchematicMapping getMapping(SubLevel subLevel) { return mappings.get(subLevel.getUniqueId()); }
    public void setSetupTransform(Function<Object, Object> transform) { this.setupTransform = transform; }
    public void setPlaceTransform(Function<Object, Object> transform) { this.placeTransform = transform; }
}
