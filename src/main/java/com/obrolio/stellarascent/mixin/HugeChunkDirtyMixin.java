/*
 * Adds a per-chunk change listener and pause switch to ChunkAccess. Each time the chunk is marked
 * unsaved, and each time block-entity NBT is stored, a section index goes to the IntConsumer given
 * to watch. setUnsavedAt briefly stores a section so the setUnsaved hook can report which section
 * caused the change. Plain setUnsaved calls report Integer.MIN_VALUE.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.world.huge.NativeDirtyWatch;

import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.chunk.ChunkAccess;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ChunkAccess.class)
public abstract class HugeChunkDirtyMixin implements NativeDirtyWatch {
    @Unique private IntConsumer stellarAscent$changed;
    /**
     * Sentinel section reported when setUnsaved runs outside setUnsavedAt.
     */
    @Unique private int stellarAscent$unsavedSection = Integer.MIN_VALUE;
    @Unique private BooleanSupplier stellarAscent$paused;

    @Override
    public void stellarAscent$pauseWhen(BooleanSupplier paused) {
        this.stellarAscent$paused = paused;
    }

    @Override
    public boolean stellarAscent$paused() {
        // With no supplier installed the chunk is never paused.
        return stellarAscent$paused != null && stellarAscent$paused.getAsBoolean();
    }

    @Override
    public void stellarAscent$watch(IntConsumer changed) { stellarAscent$changed = changed; }

    @Override
    public boolean stellarAscent$watched() { return stellarAscent$changed != null; }

    @Override
    public void stellarAscent$changed(int section) {
        if (stellarAscent$changed != null) stellarAscent$changed.accept(section);
    }

    @Override
    public void stellarAscent$setUnsavedAt(int section) {
        // The previous value is restored in finally, so a nested call or an exception from
        // setUnsaved still leaves the outer section in place.
        int previous = stellarAscent$unsavedSection;
        stellarAscent$unsavedSection = section;
        try {
            ((ChunkAccess) (Object) this).setUnsaved(true);
        } finally {
            stellarAscent$unsavedSection = previous;
        }
    }

    @Inject(method = "setUnsaved", at = @At("TAIL"))
    private void stellarAscent$dirty(boolean unsaved, CallbackInfo ci) {
        // setUnsaved(false), which clears the flag, reports nothing.
        if (unsaved) stellarAscent$changed(stellarAscent$unsavedSection);
    }

    /** Pending block-entity data counts as a change to its section, even when no block changed. */
    @Inject(method = "setBlockEntityNbt", at = @At("TAIL"))
    private void stellarAscent$pendingEntityChanged(CompoundTag tag, CallbackInfo ci) {
        // Shifting by 4 turns a block Y into a section index: y=37 gives 2 and y=-1 gives -1. A
        // tag without "y" reads as 0, which gives section 0.
        stellarAscent$changed(tag.getInt("y") >> 4);
    }
}
