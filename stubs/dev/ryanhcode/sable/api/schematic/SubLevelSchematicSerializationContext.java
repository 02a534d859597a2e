// Plain stand-in for the host mod dev.ryanhcode.sable.api.schematic.SubLevelSchematicSerializationContext: only what this project calls.
package dev.ryanhcode.sable.api.schematic;

public class SubLevelSchematicSerializationContext {
    public static class SchematicMapping {}
    public static class Type<T> {}
}
