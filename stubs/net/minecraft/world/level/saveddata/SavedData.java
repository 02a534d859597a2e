// Plain stand-in for Minecraft's net.minecraft.world.level.saveddata.SavedData: only what this project calls.
package net.minecraft.world.level.saveddata;

import java.io.IOException;
import java.nio.file.Path;
import java.util.function.BiFunction;
import java.util.function.Supplier;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import org.slf4j.LoggerFactory;

public abstract class SavedData {
    private boolean dirty;

    public abstract CompoundTag save(CompoundTag tag, HolderLookup.Provider registries);

    public void setDirty() { setDirty(true); }
    public void setDirty(boolean dirty) { this.dirty = dirty; }
    public boolean isDirty() { return dirty; }

    /** Writes the data with its format version, as the host saves it to disk. */
    public CompoundTag save(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.put("data", save(new CompoundTag(), registries));
        // Fixed number; the host writes the running game's current data version.
        tag.putInt("DataVersion", 3955);
        return tag;
    }

    /** Writes the data to its file when it is dirty, and marks it clean. */
    public void save(Path file, HolderLookup.Provider registries) {
        if (!isDirty()) return;
        try {
            NbtIo.writeCompressed(save(registries), file);
        } catch (IOException e) {
            LoggerFactory.getLogger(SavedData.class).error("Could not save data {}", this, e);
        }
        setDirty(false);
    }

    public record Factory<T extends SavedData>(Supplier<T> constructor, BiFunction<CompoundTag, HolderLookup.Provider, T> deserializer, Object type) {
        public Factory(Supplier<T> constructor, BiFunction<CompoundTag, HolderLookup.Provider, T> deserializer) { this(constructor, deserializer, null); }
    }
}
