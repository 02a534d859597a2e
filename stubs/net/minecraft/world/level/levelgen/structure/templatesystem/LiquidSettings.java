// Plain stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.templatesystem.LiquidSettings: only what this project calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

public enum LiquidSettings {
    IGNORE_WATERLOGGING, APPLY_WATERLOGGING
}
