// Plain stand-in for Minecraft's net.minecraft.world.level.gameevent.GameEvent: only what this project calls.
package net.minecraft.world.level.gameevent;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

public record GameEvent(int notificationRadius) {
    /**
     * A direct holder, unlike Minecraft's STEP, which is a registered reference.
     */
    public static final Holder<GameEvent> STEP = Holder.direct(new GameEvent(16));

    public record Context(Entity sourceEntity, BlockState affectedState) {
        public static Context of(Entity sourceEntity) { return new Context(sourceEntity, null); }
    }
}
