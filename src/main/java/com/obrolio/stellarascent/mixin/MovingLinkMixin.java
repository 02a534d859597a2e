/*
 * Adds a tick to LinkBehaviour that first runs the superclass tick, then calls
 * MovingLinkSignals.refresh with the behaviour's world and the behaviour itself.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.physics.MovingLinkSignals;
import com.simibubi.create.content.redstone.link.LinkBehaviour;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import org.spongepowered.asm.mixin.Mixin;

/** Refreshes moving link signals after each link behaviour tick. */
@Mixin(value = LinkBehaviour.class, remap = false)
public abstract class MovingLinkMixin extends BlockEntityBehaviour {
    /**
     * Exists only so the class compiles as a BlockEntityBehaviour subclass; mixin classes are
     * never constructed.
     */
    protected MovingLinkMixin(SmartBlockEntity blockEntity) {
        super(blockEntity);
    }

    @Override
    public void tick() {
        super.tick();
        // The refresh runs after the inherited tick, in every tick.
        MovingLinkSignals.refresh(getWorld(), (LinkBehaviour) (Object) this);
    }
}
