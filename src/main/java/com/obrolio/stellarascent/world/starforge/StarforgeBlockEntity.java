/*
 * Runs the starforge refinery, turning antimatter in slot 0 into dark matter in slot 1 after 400
 * powered ticks while StarforgePower reports stellar power at its position. Server-side instances
 * add themselves to a shared static set on load and leave it on removal; a server tick listener
 * walks that set and ticks each entry PilotResidence still reports as live. Flips in power or work
 * state, and every 10 working ticks, push the lit block state and a small update tag to clients,
 * and an open menu reads the same fields through ContainerData.
 */
package com.obrolio.stellarascent.world.starforge;

import com.obrolio.stellarascent.physics.CabinInteraction;
import com.obrolio.stellarascent.physics.PilotResidence;
import com.obrolio.stellarascent.world.ModItems;
import com.obrolio.stellarascent.world.genetics.LabMachine;
import com.obrolio.stellarascent.world.research.ResearchService;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.wrapper.InvWrapper;

/** Two-slot refinery turning antimatter into dark matter while stellar power is supplied. */
@EventBusSubscriber(modid = "stellarascent")
public final class StarforgeBlockEntity extends BlockEntity implements MenuProvider {
    public static final int SMELT_TICKS = 400;
    /**
     * Server-side forges to tick; a concurrent set lets entries be added or removed while the
     * listener runs, and duplicate adds from onLoad and clearRemoved collapse.
     */
    private static final Set<StarforgeBlockEntity> LOADED = ConcurrentHashMap.newKeySet();

    /**
     * Slot 0 holds antimatter input and slot 1 dark matter output; changes are forwarded to the
     * block entity so the chunk is marked for saving.
     */
    public final SimpleContainer storage = new SimpleContainer(2) {
        @Override
        public void setChanged() {
            super.setChanged();
            StarforgeBlockEntity.this.setChanged();
        }

        @Override
        public boolean stillValid(Player player) {
            // Reach is measured from the block centre, moved into world space by the containing
            // sub-level's pose when there is one; 64 is 8 blocks squared, and inside a sub-level
            // CabinInteraction gives a second way to count as in reach.
            Vec3 point = Vec3.atCenterOf(worldPosition);
            SubLevel body = Sable.HELPER.getContaining(StarforgeBlockEntity.this);
            if (body != null) point = body.logicalPose().transformPosition(point);
            return !isRemoved() && player.level() == level
                    && (player.position().distanceToSqr(point) < 64.0
                    || body != null && CabinInteraction.canReach(player, body,
                    worldPosition, 3.5));
        }
    };

    public final IItemHandler automation = new InvWrapper(storage) {
        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            // Automation may only insert antimatter into slot 0 and only extract from slot 1; a
            // refused insert returns the whole stack as the remainder.
            return slot == 0 && stack.is(ModItems.ANTIMATTER.get())
                    ? super.insertItem(slot, stack, simulate) : stack;
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            return slot == 1 ? super.extractItem(slot, amount, simulate)
                    : ItemStack.EMPTY;
        }
    };

    private int progress;
    private boolean stellar;
    private boolean working;
    private long lastTick = Long.MIN_VALUE;

    public StarforgeBlockEntity(BlockPos pos, BlockState state) {
        super(StarforgeContent.ENTITY.get(), pos, state);
    }

    public boolean stellar() {
        return stellar;
    }

    public boolean working() {
        return working;
    }

    public int progress() {
        return progress;
    }

    public boolean canProcess() {
        ItemStack out = storage.getItem(1);
        // Because && binds tighter than ||, this reads as antimatter input plus an output that is
        // empty or dark matter below its stack limit; a full or foreign output blocks work.
        return storage.getItem(0).is(ModItems.ANTIMATTER.get()) && (out.isEmpty()
                || out.is(StarforgeContent.DARK_MATTER_ITEM.get())
                && out.getCount() < out.getMaxStackSize());
    }

    public void tick() {
        // Client levels are skipped, and the game-time check turns a second call in the same game
        // tick into a no-op; lastTick starts at Long.MIN_VALUE so the first call always runs.
        if (!(level instanceof ServerLevel server) || lastTick == level.getGameTime())
            return;
        lastTick = level.getGameTime();
        boolean oldStellar = stellar;
        boolean wasWorking = working;
        // Power is polled once every 20 game ticks, and on every tick while game time is below 20;
        // in between the cached value is used, so after a load stellar stays false on the server
        // until the next poll.
        if (lastTick % 20 == 0 || lastTick < 20) stellar = StarforgePower.supplied(
                server, worldPosition);
        working = stellar && canProcess();
        // Taking the antimatter out resets progress, while losing power or a full output only
        // pauses it.
        if (!storage.getItem(0).is(ModItems.ANTIMATTER.get()))
            progress = 0;
        if (working) {
            // Progress counts working ticks, so the 400th completes an item: one antimatter is
            // consumed, one dark matter added, and progress returns to 0.
            if (++progress >= SMELT_TICKS) {
                storage.getItem(0).shrink(1);
                if (storage.getItem(1).isEmpty()) storage.setItem(1,
                        new ItemStack(StarforgeContent.DARK_MATTER_ITEM.get()));
                else storage.getItem(1).grow(1);
                progress = 0;
                storage.setChanged();
                ResearchService.eventAt(this, "dark_matter");
                level.playSound(null, worldPosition, StarforgeContent.COMPLETE.get(),
                        SoundSource.BLOCKS, 0.8F, 1.0F);
            }
            if (lastTick % 100 == 0) level.playSound(null, worldPosition,
                    StarforgeContent.HUM.get(), SoundSource.BLOCKS, 0.4F, 0.9F);
            setChanged();
        }
        // Clients are synced when power or work state flips, and every 10 ticks while working so
        // the shown progress stays current.
        if (oldStellar != stellar || wasWorking != working || working && lastTick
                % 10 == 0)
            sync();
    }

    private void sync() {
        if (level == null || level.isClientSide) return;
        BlockState state = getBlockState();
        // LIT mirrors stellar power and is rewritten only when it differs, sparing a block change
        // on every sync.
        if (state.getValue(BlockStateProperties.LIT) != stellar)
            level.setBlock(worldPosition, state.setValue(BlockStateProperties.LIT,
                            stellar),
                    Block.UPDATE_ALL);
        level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(),
                Block.UPDATE_CLIENTS);
        setChanged();
    }

    @SubscribeEvent
    public static void service(ServerTickEvent.Post event) {
        // Iterates a snapshot so dropping dead entries, or loads during the pass, do not disturb
        // it; entries PilotResidence does not report live are removed instead of ticked.
        for (StarforgeBlockEntity forge : List.copyOf(LOADED)) {
            if (PilotResidence.live(forge))
                forge.tick();
            else LOADED.remove(forge);
        }
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) {
        // The static set outlives a server, so it is emptied when the server stops to release that
        // world's block entities.
        LOADED.clear();
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (level != null && !level.isClientSide)
            LOADED.add(this);
    }

    @Override
    public void clearRemoved() {
        super.clearRemoved();
        if (level != null && !level.isClientSide)
            LOADED.add(this);
    }

    @Override
    public void setRemoved() {
        // Leaving the set before removal keeps the tick listener from ticking a removed forge.
        LOADED.remove(this);
        super.setRemoved();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("Items", LabMachine.saveSlots(storage, registries));
        tag.putInt("Progress", progress);
        // Stellar and Working are saved for clients; loadAdditional ignores them on the server,
        // which recomputes both in tick.
        tag.putBoolean("Stellar", stellar);
        tag.putBoolean("Working", working);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        if (tag.contains("Items"))
            LabMachine.loadSlots(storage, tag.getList("Items", Tag.TAG_COMPOUND), registries);
        // Clamped to 0..399 so a stored value is never negative and never completes without a
        // working tick: a saved 450 becomes 399 and finishes on the next powered tick.
        progress = Mth.clamp(tag.getInt("Progress"), 0, SMELT_TICKS - 1);
        // Only a client level accepts the synced flags; on the server, or while level is still
        // null, both start false.
        stellar = level != null && level.isClientSide && tag.getBoolean("Stellar");
        working = level != null && level.isClientSide && tag.getBoolean("Working");
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The update tag carries only progress and the two flags; with no Items key,
        // loadAdditional on the client leaves its slots as they are.
        CompoundTag tag = new CompoundTag();
        tag.putInt("Progress", progress);
        tag.putBoolean("Stellar", stellar);
        tag.putBoolean("Working", working);
        return tag;
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.stellarascent.starforge");
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        ResearchService.watch(this, player);
        return new StarforgeMenu(id, inv, storage, new ContainerData() {
            @Override
            public int get(int index) {
                // Index 0 is stellar as 0 or 1, index 1 is progress, and any other index is
                // working as 0 or 1.
                return index == 0 ? stellar ? 1 : 0 : index == 1
                        ? progress : working ? 1 : 0;
            }

            @Override
            public void set(int index, int value) {
            }

            @Override
            public int getCount() {
                return 3;
            }
        }, this);
    }
}
