// Plain stand-in for Minecraft's net.minecraft.world.level.dimension.end.EndDragonFight: only what this project calls.
package net.minecraft.world.level.dimension.end;

public class EndDragonFight {
    public static class Data {}
}
