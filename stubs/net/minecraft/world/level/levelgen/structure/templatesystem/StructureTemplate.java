// Plain stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate: only what this project calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

public class StructureTemplate {
    public static class StructureBlockInfo {}
    public static class StructureEntityInfo {}
}
