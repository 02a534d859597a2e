// Plain stand-in for Minecraft's net.minecraft.world.level.entity.Visibility: only what this project calls.
package net.minecraft.world.level.entity;

import net.minecraft.server.level.FullChunkStatus;

public enum Visibility {
    HIDDEN, TRACKED, TICKING;

    public static Visibility fromFullChunkStatus(FullChunkStatus status) {
        return status == FullChunkStatus.ENTITY_TICKING ? TICKING : status.ordinal() >= FullChunkStatus.FULL.ordinal() ? TRACKED : HIDDEN;
    }
}
