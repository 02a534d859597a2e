// Plain stand-in for Minecraft's net.minecraft.world.level.entity.EntityTypeTest: only what this project calls.
package net.minecraft.world.level.entity;

public interface EntityTypeTest<B, T extends B> {
    T tryCast(B entity);
    /** Passes only instances of exactly that class. */
    static <B, T extends B> EntityTypeTest<B, T> forExactClass(Class<T> type) { return entity -> entity != null && entity.getClass() == type ? type.cast(entity) : null; }
}
