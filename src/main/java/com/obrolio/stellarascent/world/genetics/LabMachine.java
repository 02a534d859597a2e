/*
 * Block entity shared by five lab machines, told apart by the kind number of its block: kind 0
 * copies a DNA sample, 1 hybridises two compatible samples, 2 turns a genome into an egg or seed,
 * 3 thaws a frozen cell into a sample, and 4 holds a sample for the microscope menu. Slot 0 holds
 * the main input, slot 1 the second input and slot 2 the output. tick dispatches by kind: kinds 1
 * and 2 advance batches started by process(), kind 3 counts a thaw timer, and kind 0 calls
 * process() every 40 ticks. Power, progress, the animation window and the sample flag are sent to
 * clients in the update tag.
 */
package com.obrolio.stellarascent.world.genetics;

import com.obrolio.stellarascent.world.WiredDeviceBlockEntity;
import com.obrolio.stellarascent.world.research.ResearchService;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** PCR machine, gene splicer, egg and seed synthesizer, thawing chamber, or microscope. */
public final class LabMachine extends WiredDeviceBlockEntity implements MenuProvider {
    /**
     * Any storage change marks the block entity dirty and refreshes the microscope's sample flag.
     */
    public final SimpleContainer storage = new SimpleContainer(3) {
        @Override public void setChanged() {
            super.setChanged();
            LabMachine.this.setChanged();
            syncSample();
        }

        // Distance is measured to the machine's centre, moved through the containing sub-level's
        // pose when there is one, so the 8-block (64 squared) reach follows a moving body.
        @Override public boolean stillValid(Player player) {
            Vec3 machine = Vec3.atCenterOf(worldPosition);
            SubLevel body = Sable.HELPER.getContaining(LabMachine.this);
            if (body != null) machine = body.logicalPose().transformPosition(machine);
            return !isRemoved() && player.level() == level
                    && player.distanceToSqr(machine) < 64D;
        }
    };
    /**
     * Thawing takes 2400 ticks; a timed batch takes 1200 ticks from its starting progress of 1.
     */
    public static final int THAW_TICKS = 2_400;
    public static final int PROCESS_TICKS = 1_200;
    public LabMachine(BlockPos pos, BlockState state) { super(GeneticsContent.MACHINE.get(), pos, state); }

    /**
     * Only kinds 0 and 3 need wire power; losing it ends their activity animation at once.
     */
    @Override public boolean requiresWirePower() { return kind() == 0 || kind() == 3; }
    @Override protected void powerChanged(boolean powered) {
        if (!powered && requiresWirePower()) activeUntil = 0L;
    }

    public int kind() { return ((LabBlock) getBlockState().getBlock()).kind; }

    /**
     * Snapshot of a running batch: copies of the two inputs and the result fixed when it started.
     * A non-empty slot 2 here is what marks a batch as running.
     */
    private final SimpleContainer batch = new SimpleContainer(3);
    private long activeUntil;
    private boolean visualSample;
    private int progress;

    public boolean processing() { return !batch.getItem(2).isEmpty(); }

    /**
     * On the client this returns the flag received in the update tag; on the server it checks slot
     * 0 directly.
     */
    public boolean hasVisualSample() {
        return level != null && level.isClientSide
                ? visualSample
                : Genomes.valid(DnaItem.data(storage.getItem(0)));
    }

    /**
     * For the microscope only, a change in whether slot 0 holds a valid genome flips the flag,
     * starts a 45-tick animation when a sample arrives or stops it when one leaves, and pushes an
     * update to clients. Returning early when nothing changed avoids a packet on every storage
     * change.
     */
    private void syncSample() {
        if (level == null || level.isClientSide || kind() != 4) return;
        boolean present = Genomes.valid(DnaItem.data(storage.getItem(0)));
        if (present == visualSample) return;
        visualSample = present;
        activeUntil = present ? level.getGameTime() + 45L : 0L;
        level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
    }

    /**
     * The machine animates while powered and before the game time set by indicate() or
     * syncSample().
     */
    public boolean animating() {
        return powered() && level != null && level.getGameTime() < activeUntil;
    }

    private void indicate() {
        activeUntil = level.getGameTime() + 45L;
        level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
    }

    @Override public ClientboundBlockEntityDataPacket getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }

    /**
     * The client copy carries only power, animation end, progress and the sample flag; the
     * inventory is not included.
     */
    @Override public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("WirePowered", powered());
        tag.putLong("ActiveUntil", activeUntil);
        tag.putInt("ThawProgress", progress);
        tag.putBoolean("VisualSample", hasVisualSample());
        return tag;
    }

    @Override public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        readPower(tag);
        activeUntil = tag.getLong("ActiveUntil");
        progress = tag.getInt("ThawProgress");
        visualSample = tag.getBoolean("VisualSample");
    }

    /**
     * Genome of the cell being thawed, kept to notice a different cell so progress restarts.
     */
    private CompoundTag thawing = new CompoundTag();
    public int thawProgress() { return progress; }

    public void tick() {
        if (level == null || level.isClientSide) return;
        refreshPower();
        if (kind() == 3) {
            thawTick();
        } else if (kind() == 1 || kind() == 2) {
            processTick();
        } else if (kind() == 0 && level.getGameTime() % 40L == 0L) process();
    }

    public void processTick() {
        if (level == null || level.isClientSide || !processing()) return;
        // Abort the batch when an input slot was emptied or swapped
        for (int i = 0; i < 2; i++) if (storage.getItem(i).isEmpty()
                || !ItemStack.isSameItemSameComponents(storage.getItem(i), batch.getItem(i))) {
            batch.clearContent();
            progress = 0;
            activeUntil = 0L;
            setChanged();
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
            return;
        }
        // The output slot must be empty or hold the same item with room for one more; a splicer
        // needs it empty. When blocked, the batch pauses with its progress kept.
        ItemStack out = storage.getItem(2);
        ItemStack expected = batch.getItem(2);
        if (!out.isEmpty() && (kind() == 1
                || !ItemStack.isSameItemSameComponents(out, expected)
                || out.getCount() >= out.getMaxStackSize())) return;
        // Progress starts at 1, so this refreshes the animation at 1, 21, 41, and so on.
        if (progress % 20 == 1) indicate();
        // Completion comes when progress passes 1200, after 1200 increments from 1; only then is
        // one of each input consumed. The result was fixed at the start, so a hybrid's random
        // outcome does not change meanwhile.
        if (++progress > PROCESS_TICKS) {
            if (out.isEmpty()) storage.setItem(2, expected.copy()); else out.grow(1);
            storage.getItem(0).shrink(1);
            storage.getItem(1).shrink(1);
            batch.clearContent();
            progress = 0;
            storage.setChanged();
            indicate();
            ResearchService.eventAt(this, kind() == 1 ? "hybrid" : "lab_product");
        }
        setChanged();
    }

    public void thawTick() {
        if (level == null || level.isClientSide) return;
        boolean powered = refreshPower();
        ItemStack cell = storage.getItem(0);
        CompoundTag data = DnaItem.data(cell);
        // A wrong item or invalid genome resets the timer and remembered genome, sending an update
        // only if there was something to reset.
        if (!cell.is(GeneticsContent.FROZEN.get().asItem()) || !Genomes.valid(data)) {
            if (progress != 0 || !thawing.isEmpty()) {
                progress = 0;
                thawing = new CompoundTag();
                setChanged();
                level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
            }
            return;
        }
        // A cell with different genome data restarts from zero; the same genome keeps its
        // progress.
        if (!data.equals(thawing)) {
            thawing = data.copy();
            progress = 0;
        }
        ItemStack out = DnaItem.sample(data);
        ItemStack stored = storage.getItem(2);
        if (!stored.isEmpty() && (!ItemStack.isSameItemSameComponents(stored, out)
                || stored.getCount() >= stored.getMaxStackSize())) return;
        // Without power the timer holds its value rather than resetting; a full or mismatched
        // output slot also pauses it.
        if (!powered) return;
        if (level.getGameTime() % 20L == 0L) indicate();
        // Counting from 0, the sample appears on the 2400th powered tick and one frozen cell is
        // used.
        if (++progress >= THAW_TICKS) {
            if (stored.isEmpty()) storage.setItem(2, out); else stored.grow(1);
            cell.shrink(1);
            progress = 0;
            storage.setChanged();
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
        }
        setChanged();
    }

    /**
     * Seeds accepted as the second input when the genome is a plant.
     */
    public static boolean seed(ItemStack stack) {
        return stack.is(Items.WHEAT_SEEDS) || stack.is(Items.MELON_SEEDS)
                || stack.is(Items.PUMPKIN_SEEDS) || stack.is(Items.BEETROOT_SEEDS)
                || stack.is(Items.TORCHFLOWER_SEEDS) || stack.is(Items.PITCHER_POD);
    }

    /**
     * Validates the inputs and either finishes at once (kind 0) or starts a timed batch (kinds 1
     * and 2); returns false for kinds 3 and 4, on the client, while a batch runs, or when slot 0
     * is not a valid DNA sample.
     */
    public boolean process() {
        if (level == null || level.isClientSide || kind() >= 3 || processing()) return false;
        ItemStack first = storage.getItem(0), second = storage.getItem(1);
        CompoundTag data = DnaItem.data(first);
        if (!first.is(GeneticsContent.DNA.get()) || !Genomes.valid(data)) return false;
        ItemStack out;
        if (kind() == 0) {
            if (!refreshPower()) return false;
            // Copying needs wire power and leaves the original sample in place.
            out = first.copyWithCount(1);
        } else if (kind() == 1) {
            // A hybrid needs an empty output slot, a second DNA sample and compatible genomes; its
            // random seed is drawn now, so the result is fixed at the start.
            if (!storage.getItem(2).isEmpty() || !second.is(GeneticsContent.DNA.get())
                    || !Genomes.compatible(data, DnaItem.data(second))) return false;
            out = DnaItem.sample(Genomes.hybrid(data, DnaItem.data(second), level.random.nextLong()));
        } else {
            // The genome's Kind picks the carrier: a mob genome needs an egg, a plant genome one
            // of the listed seeds.
            if (data.getString("Kind").equals("mob") && second.is(Items.EGG)) {
                out = DnaItem.of(GeneticsContent.EGG.get(), data);
            } else if (data.getString("Kind").equals("plant") && seed(second)) {
                out = DnaItem.of(GeneticsContent.SEED.get(), data);
            } else return false;
        }
        ItemStack result = storage.getItem(2);
        if (!result.isEmpty() && (!ItemStack.isSameItemSameComponents(result, out)
                || result.getCount() >= result.getMaxStackSize())) return false;
        // Timed kinds only record single-item copies of the inputs and the result; nothing is
        // consumed until processTick finishes. Starting progress at 1 lets processing() and the
        // tick loop take over.
        if (kind() == 1 || kind() == 2) {
            batch.setItem(0, first.copyWithCount(1));
            batch.setItem(1, second.copyWithCount(1));
            batch.setItem(2, out);
            progress = 1;
            indicate();
            setChanged();
            return true;
        }
        // Kind 0 adds its copy straight to the output slot.
        if (result.isEmpty()) storage.setItem(2, out); else result.grow(1);
        if (kind() != 0) {
            first.shrink(1);
            second.shrink(1);
        }
        storage.setChanged();
        indicate();
        ResearchService.eventAt(this, kind() == 0 ? "pcr"
                : kind() == 1 ? "hybrid" : "lab_product");
        return true;
    }

    @Override public Component getDisplayName() { return getBlockState().getBlock().getName(); }
    @Override public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        ResearchService.watch(this, player);
        // The microscope gets its own menu; the other kinds share a menu fed with read-only data.
        if (kind() == 4) return new MicroscopeMenu(id, inv, storage);
        return new LabMenu(id, inv, storage, new ContainerData() {
            // Index 0 is the kind, 2 the progress, and any other index the power state as 1 or 0;
            // set does nothing, so values only flow to the client.
            @Override public int get(int i) { return i == 0 ? kind() : i == 2 ? progress : powered() ? 1 : 0; }
            @Override public void set(int i, int v) {}
            @Override public int getCount() { return 3; }
        }, this);
    }

    /** Saves each stack with its slot, so a reload puts it back where it was. */
    public static ListTag saveSlots(SimpleContainer container, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack stack = container.getItem(i);
            // Empty slots are skipped, so a reload leaves them empty.
            if (stack.isEmpty()) continue;
            CompoundTag entry = new CompoundTag();
            entry.putByte("Slot", (byte) i);
            list.add(stack.save(registries, entry));
        }
        return list;
    }

    /** Loads stacks into their saved slots; an entry without a slot is added as the host's own format does. */
    public static void loadSlots(SimpleContainer container, ListTag list, HolderLookup.Provider registries) {
        // Clearing first means slots absent from the list end up empty.
        container.clearContent();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            ItemStack stack = ItemStack.parseOptional(registries, entry);
            // Masking with 255 reads the signed byte back as 0 to 255.
            if (entry.contains("Slot")) container.setItem(entry.getByte("Slot") & 255, stack);
            else container.addItem(stack);
        }
    }

    @Override protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("Inventory", saveSlots(storage, registries));
        tag.put("ProcessingBatch", saveSlots(batch, registries));
        // The same progress field serves both the thaw timer and the batch timer.
        tag.putInt("ThawProgress", progress);
        tag.put("Thawing", thawing.copy());
    }

    @Override protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        activeUntil = tag.getLong("ActiveUntil");
        // The list type 10 selects compound entries.
        if (tag.contains("Inventory")) loadSlots(storage, tag.getList("Inventory", 10), registries);
        // The batch is cleared even when none was saved, so no stale batch survives a reload.
        batch.clearContent();
        if (tag.contains("ProcessingBatch")) loadSlots(batch, tag.getList("ProcessingBatch", 10), registries);
        // Clamping keeps a loaded thaw below 2400 and a batch at most 1200; without a running
        // batch, non-thaw machines start at 0.
        progress = Math.clamp(tag.getInt("ThawProgress"), 0,
                kind() == 3 ? THAW_TICKS - 1 : PROCESS_TICKS);
        if (kind() != 3 && !processing()) progress = 0;
        thawing = tag.getCompound("Thawing").copy();
        // When no flag was saved but an inventory was, the flag is computed from slot 0.
        if (tag.contains("VisualSample")) visualSample = tag.getBoolean("VisualSample");
        else if (tag.contains("Inventory"))
            visualSample = Genomes.valid(DnaItem.data(storage.getItem(0)));
    }
}
