/*
 * Tracks every content change of a chunk section so that watchers can tell when its blocks have
 * changed. Local edits through setBlockState, full recounts and network reads each raise a
 * revision number. Edits and changed reads also run every registered listener. A running count of
 * living vacuum plants is kept in step with edits and rebuilt from scratch on a recount. A network
 * read is judged in two steps: the check at the start records whether the bytes differ, and the
 * step at the end acts on that flag.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.world.huge.SectionPaletteRevision;
import com.obrolio.stellarascent.world.oxygen.VacuumPlants;

import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Gives each chunk section the palette revision counter, change listeners and vacuum-plant count
 * that {@link SectionPaletteRevision} describes.
 */
@Mixin(LevelChunkSection.class)
public abstract class SectionPaletteRevisionMixin implements SectionPaletteRevision {
    @Shadow @Final private PalettedContainer<BlockState> states;

    /**
     * Volatile, so other threads calling stellarAscent$paletteRevision see the latest value;
     * callers compare it with a value they saved earlier.
     */
    @Unique private volatile int stellarAscent$revision;
    @Unique private int stellarAscent$vacuumPlants;
    /**
     * Copy-on-write, so each loop over the listeners walks a snapshot and is not broken by a
     * listener that watches or unwatches while it runs.
     */
    @Unique private final List<Runnable> stellarAscent$listeners = new CopyOnWriteArrayList<>();
    /**
     * readChanges only carries the comparison result from the start of read to its end; received
     * makes the first read count as a change.
     */
    @Unique private boolean stellarAscent$received, stellarAscent$readChanges;

    @Override
    public int stellarAscent$paletteRevision() {
        return stellarAscent$revision;
    }

    @Override
    public void stellarAscent$watchPalette(Runnable listener) {
        // The duplicate check means a listener registered twice still runs only once per change.
        if (!stellarAscent$listeners.contains(listener)) stellarAscent$listeners.add(listener);
    }

    @Override
    public void stellarAscent$unwatchPalette(Runnable listener) {
        stellarAscent$listeners.remove(listener);
    }

    @Override
    public boolean stellarAscent$hasVacuumPlants() {
        return stellarAscent$vacuumPlants > 0;
    }

    @Inject(method = "setBlockState(IIILnet/minecraft/world/level/block/state/BlockState;Z)Lnet/minecraft/world/level/block/state/BlockState;",
            at = @At("RETURN"))
    private void stellarAscent$changed(int x, int y, int z, BlockState state, boolean useLocks, CallbackInfoReturnable<BlockState> cir) {
        BlockState old = cir.getReturnValue();
        // setBlockState returns the previous state, so an identical state means nothing changed
        // and neither the count, the revision nor the listeners are touched.
        if (old == state) return;
        // Swapping one living plant for another lowers the count and raises it again, leaving it
        // unchanged, but the revision still rises.
        if (VacuumPlants.living(old)) stellarAscent$vacuumPlants--;
        if (VacuumPlants.living(state)) stellarAscent$vacuumPlants++;
        stellarAscent$revision++;
        for (Runnable listener : stellarAscent$listeners) listener.run();
    }

    @Inject(method = "recalcBlockCounts", at = @At("TAIL"))
    private void stellarAscent$recount(CallbackInfo ci) {
        int plants = 0;
        // Decodes index i into x = i & 15, y = i >> 8, z = (i >> 4) & 15. For example, i = 273
        // gives (1, 1, 1). All 4096 cells of the 16x16x16 section are visited.
        for (int i = 0; i < 4096; i++) if (VacuumPlants.living(states.get(i & 15, i >> 8, (i >> 4) & 15))) plants++;
        stellarAscent$vacuumPlants = plants;
        // A recount raises the revision but does not run the listeners.
        stellarAscent$revision++;
    }

    /**
     * A received section changes unless its bytes repeat what it would write now; the first
     * receipt always does.
     */
    @Inject(method = "read(Lnet/minecraft/network/FriendlyByteBuf;)V", at = @At("HEAD"))
    private void stellarAscent$receiving(FriendlyByteBuf buf, CallbackInfo ci) {
        FriendlyByteBuf current = new FriendlyByteBuf(Unpooled.buffer());
        ((LevelChunkSection) (Object) this).write(current);
        int length = current.readableBytes();
        // Compares only the first length bytes of the incoming buffer, starting at its reader
        // index. Absolute indices are used, so the buffer's read position is left where read
        // expects it. A shorter incoming buffer counts as a change.
        stellarAscent$readChanges = !stellarAscent$received || buf.readableBytes() < length
                || !ByteBufUtil.equals(current, 0, buf, buf.readerIndex(), length);
        stellarAscent$received = true;
        current.release();
    }

    /**
     * A changed receipt, or any receipt of a section with block entities, raises the revision
     * once and runs the listeners.
     */
    @Inject(method = "read(Lnet/minecraft/network/FriendlyByteBuf;)V", at = @At("RETURN"))
    private void stellarAscent$received(FriendlyByteBuf buf, CallbackInfo ci) {
        // Sections that may hold block entities always count as changed, even when their bytes are
        // the same.
        if (!stellarAscent$readChanges && !states.maybeHas(BlockState::hasBlockEntity)) return;
        stellarAscent$revision++;
        for (Runnable listener : stellarAscent$listeners) listener.run();
    }
}
