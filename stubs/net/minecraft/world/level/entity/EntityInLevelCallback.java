// Plain stand-in for Minecraft's net.minecraft.world.level.entity.EntityInLevelCallback: only what this project calls.
package net.minecraft.world.level.entity;

import net.minecraft.world.entity.Entity;

public interface EntityInLevelCallback {
    EntityInLevelCallback NULL = new EntityInLevelCallback() {
        @Override public void onMove() {}
        @Override public void onRemove(Entity.RemovalReason reason) {}
    };

    void onMove();
    void onRemove(Entity.RemovalReason reason);
}
