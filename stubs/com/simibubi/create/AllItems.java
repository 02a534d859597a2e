// Plain stand-in for the host mod com.simibubi.create.AllItems: only what this project calls.
package com.simibubi.create;

import com.simibubi.create.content.equipment.armor.BacktankItem;
import com.simibubi.create.content.equipment.wrench.WrenchItem;
import com.simibubi.create.content.redstone.link.controller.LinkedControllerItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import java.util.function.Supplier;

/** Create's items; each is made the first time it is asked for. */
public class AllItems {
    /** An item made once, on first use. */
    public static final class ItemEntry<T extends Item> implements Supplier<T> {
        private final Supplier<T> factory;
        private T item;

        ItemEntry(Supplier<T> factory) { this.factory = factory; }

        public synchronized T get() { if (item == null) item = factory.get(); return item; }
        public ItemStack asStack() { return new ItemStack(get()); }
        public boolean isIn(ItemStack stack) { return stack.is(get()); }
    }

    /**
     * Unlike Create, this stub never registers these items.
     */
    public static final ItemEntry<WrenchItem> WRENCH = new ItemEntry<>(() -> new WrenchItem(new Item.Properties().stacksTo(1)));
    public static final ItemEntry<LinkedControllerItem> LINKED_CONTROLLER = new ItemEntry<>(() -> new LinkedControllerItem(new Item.Properties().stacksTo(1)));
    public static final ItemEntry<BacktankItem> COPPER_BACKTANK = new ItemEntry<>(() -> new BacktankItem(new Item.Properties().stacksTo(1)));
}
