package com.obrolio.stellarascent.world.genetics;

import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * The microscope: one sample slot (the machine's slot 0) and the player inventory. The client
 * asks to focus on a cell structure with a menu button whose id is the structure's index (1023
 * stops); holding the focus for 40 ticks reveals that structure's trait on the sample.
 */
public final class MicroscopeMenu extends AbstractContainerMenu {
    private final Container storage;
    /** The structure index being studied, or -1. */
    private final DataSlot focused = DataSlot.standalone();
    /** Ticks of uninterrupted focus so far. */
    private final DataSlot focusTicks = DataSlot.standalone();
    /** The sample the focus started on. */
    private ItemStack studied = ItemStack.EMPTY;

    public MicroscopeMenu(int id, Inventory inventory) {
        // Client side: the menu is built over an empty 3-slot container, and slot contents arrive
        // through menu sync.
        this(id, inventory, new SimpleContainer(3));
    }

    MicroscopeMenu(int id, Inventory inventory, Container storage) {
        super((MenuType) GeneticsContent.MICROSCOPE_MENU.get(), id);
        this.storage = storage;
        // -1 marks no focus. A standalone slot starts at 0, which would mean structure 0.
        focused.set(-1);
        addSlot(new Slot(storage, 0, 16, 26) {
            // Only stacks carrying a valid genome fit, one at a time.
            @Override public boolean mayPlace(ItemStack stack) { return Genomes.valid(DnaItem.data(stack)); }
            @Override public int getMaxStackSize() { return 1; }
        });
        // Player inventory, menu slots 1..36: the main grid under the inventory label, then the
        // hotbar.
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++) addSlot(new Slot(inventory, 9 + row * 9 + col, 194 + col * 18, 270 + row * 18));
        // Hotbar inventory indexes 0..8 sit in a row below the three main rows at y 270, 288 and
        // 306.
        for (int col = 0; col < 9; col++) addSlot(new Slot(inventory, col, 194 + col * 18, 328));
        // Both values sync to the client screen for the focus mark and the progress.
        addDataSlot(focused);
        addDataSlot(focusTicks);
    }

    public int focused() { return focused.get(); }
    public int focusTicks() { return focusTicks.get(); }

    @Override
    public boolean stillValid(Player player) { return storage.stillValid(player); }

    /**
     * Button 1023 stops focusing. Any other id must name a structure of the sample whose trait is
     * not known yet; it restarts the focus there.
     */
    @Override
    public boolean clickMenuButton(Player player, int id) {
        if (id == MicroscopeStudy.CANCEL) { stop(); return true; }
        ItemStack sample = getSlot(0).getItem();
        List<MicroscopeStudy.Trait> traits = MicroscopeStudy.traits(DnaItem.data(sample));
        // Ids out of range, or naming a trait already discovered, are refused. The range check
        // runs before traits.get.
        if (id < 0 || id >= traits.size() || MicroscopeStudy.known(sample).contains(traits.get(id).id())) return false;
        focused.set(id);
        focusTicks.set(0);
        // The exact stack object is kept. broadcastChanges ends the study once the slot holds any
        // other object.
        studied = sample;
        return true;
    }

    /** Runs once per server tick while the menu is open: advances the focus and reveals a trait. */
    @Override
    public void broadcastChanges() {
        if (focused.get() >= 0) {
            ItemStack sample = getSlot(0).getItem();
            List<MicroscopeStudy.Trait> traits = MicroscopeStudy.traits(DnaItem.data(sample));
            // A removed or swapped sample ends the study.
            if (sample != studied || focused.get() >= traits.size()) stop();
            else if (focusTicks.get() + 1 >= MicroscopeStudy.FOCUS_TICKS) {
                // The reveal happens on the step where the count would reach FOCUS_TICKS. The slot
                // is marked changed only when discover reports a change.
                if (MicroscopeStudy.discover(sample, traits.get(focused.get()).id())) getSlot(0).setChanged();
                // Focus ends either way, so one study never reveals twice.
                stop();
            } else focusTicks.set(focusTicks.get() + 1);
        }
        // super sends the updated data slots and items to the client.
        super.broadcastChanges();
    }

    private void stop() {
        focused.set(-1);
        focusTicks.set(0);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        // From the sample slot, the stack goes to player slots 1..36, filled from the hotbar end.
        // From the player side, it goes only into slot 0, and only if that slot accepts it. The
        // end index is exclusive.
        boolean moved = index == 0 ? moveItemStackTo(stack, 1, 37, true)
                : slots.get(0).mayPlace(stack) && moveItemStackTo(stack, 0, 1, false);
        if (!moved) return ItemStack.EMPTY;
        // An emptied source slot is cleared through setByPlayer.
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY); else slot.setChanged();
        return copy;
    }
}
