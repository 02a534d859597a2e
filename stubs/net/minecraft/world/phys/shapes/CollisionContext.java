// Plain stand-in for Minecraft's net.minecraft.world.phys.shapes.CollisionContext: only what this project calls.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

public interface CollisionContext {
    static CollisionContext empty() { return new CollisionContext() {}; }
    /**
     * Ignores the entity and gives the empty context, unlike Minecraft, which builds one from it.
     */
    static CollisionContext of(Entity entity) { return empty(); }
}
