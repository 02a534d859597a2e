// Plain stand-in for the host mod de.maxhenkel.corpse.gui.CorpseContainerBase: only what this project calls.
package de.maxhenkel.corpse.gui;

import de.maxhenkel.corpse.entities.CorpseEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

/** A menu showing a corpse's items; a history menu shows a past death, not a live body. */
public abstract class CorpseContainerBase extends AbstractContainerMenu {
    protected final CorpseEntity corpse;
    protected final boolean history;

    protected CorpseContainerBase(MenuType<?> type, int id, CorpseEntity corpse, boolean history) { super(type, id); this.corpse = corpse; this.history = history; }

    public CorpseEntity getCorpse() { return corpse; }
    public boolean isHistory() { return history; }
    @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }
    @Override public boolean stillValid(Player player) { return !corpse.isRemoved(); }
}
