// Plain stand-in for the host mod com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour: only what this project calls.
package com.simibubi.create.foundation.blockEntity.behaviour.scrollValue;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

import java.util.function.IntConsumer;

/** A number the player sets on a block; a change calls back. */
public class ScrollValueBehaviour extends BlockEntityBehaviour {
    public static final BehaviourType<ScrollValueBehaviour> TYPE = new BehaviourType<>("scroll_value");
    private final IntConsumer callback;
    private int value;

    public ScrollValueBehaviour(SmartBlockEntity blockEntity, int value, IntConsumer callback) { super(blockEntity); this.value = value; this.callback = callback; }

    @Override public BehaviourType<?> getType() { return TYPE; }
    public int getValue() { return value; }
    /**
     * This stub stores any value as given and only marks the block entity changed; Create's
     * behaviour clamps the value to its set range and also sends the block entity's data to
     * clients.
     */
    public void setValue(int value) { if (value == this.value) return; this.value = value; callback.accept(value); blockEntity.setChanged(); }
    @Override public void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) { tag.putInt("ScrollValue", value); }
    @Override public void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) { value = tag.getInt("ScrollValue"); }
}
