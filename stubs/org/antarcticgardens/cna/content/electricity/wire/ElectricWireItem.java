// Plain stand-in for the host mod org.antarcticgardens.cna.content.electricity.wire.ElectricWireItem: only what this project calls.
package org.antarcticgardens.cna.content.electricity.wire;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** A wire spool: the first connector used with it is kept on the stack until the second. */
public class ElectricWireItem extends Item {
    public static final DataComponentType<BlockPos> BOUND_CONNECTOR = new DataComponentType<>() {};
    private final WireType wireType;

    public ElectricWireItem(Properties properties, WireType wireType) { super(properties); this.wireType = wireType; }

    public WireType getWireType() { return wireType; }
    public BlockPos getBoundConnector(ItemStack stack) { return stack.get(BOUND_CONNECTOR); }
}
