// Plain stand-in for Minecraft's net.minecraft.world.level.chunk.PalettedContainer: only what this project calls.
package net.minecraft.world.level.chunk;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.LongStream;
import net.minecraft.core.IdMap;
import net.minecraft.network.FriendlyByteBuf;

/** A cube of values, one per cell, kept in a plain array; ids through the registry only on the wire. */
public class PalettedContainer<T> implements PalettedContainerRO<T> {
    private final IdMap<T> registry;
    private final Strategy strategy;
    private final T initial;
    /** The one value of every cell while they are all alike; the cell array is made on the first differing write. */
    private T single;
    private Object[] values;

    public PalettedContainer(IdMap<T> registry, T value, Strategy strategy) { this.registry = registry; this.strategy = strategy; this.initial = value; this.single = value; }

    private int size() { return strategy.size() * strategy.size() * strategy.size(); }
    @SuppressWarnings("unchecked")
    private T at(int i) { return values == null ? single : (T) values[i]; }

    @Override public T get(int x, int y, int z) { return at(strategy.getIndex(x, y, z)); }
    protected T get(int index) { return at(index); }
    public void set(int x, int y, int z, T value) { getAndSet(x, y, z, value); }
    public T getAndSet(int x, int y, int z, T value) {
        int i = strategy.getIndex(x, y, z);
        T old = at(i);
        if (values == null) { if (value == single) return old; values = new Object[size()]; Arrays.fill(values, single); }
        values[i] = value;
        return old;
    }
    @Override public boolean maybeHas(Predicate<T> predicate) { if (values == null) return predicate.test(single); for (int i = 0; i < values.length; i++) if (predicate.test(at(i))) return true; return false; }
    @Override public PalettedContainer<T> recreate() { return new PalettedContainer<>(registry, initial, strategy); }
    public PalettedContainer<T> copy() { PalettedContainer<T> c = recreate(); c.single = single; c.values = values == null ? null : values.clone(); return c; }
    /**
     * No-ops here; the game's checks that no two threads use the container at once.
     */
    public void acquire() {}
    public void release() {}

    /**
     * The container packed for saving: its distinct values in order of first appearance, and each
     * cell's index among them, bit-packed into longs (none when one value fills the container).
     */
    public PalettedContainerRO.PackedData<T> pack(IdMap<T> registry, Strategy strategy) {
        acquire();
        try {
            HashMapPalette<T> palette = new HashMapPalette<>(registry, 32 - Integer.numberOfLeadingZeros(size() - 1),
                    (bits, value) -> { throw new IllegalStateException("More values than cells in a container of " + size()); });
            int[] indices = new int[size()];
            for (int i = 0; i < indices.length; i++) indices[i] = palette.idFor(get(i));
            List<T> entries = palette.getEntries();
            if (entries.size() == 1) return new PalettedContainerRO.PackedData<>(entries, Optional.empty());
            // Uses the fewest bits that fit the palette, at least one, and ignores the strategy
            // argument; the game packs section block states with at least four bits, so the layout
            // can differ.
            int bits = Math.max(1, 32 - Integer.numberOfLeadingZeros(entries.size() - 1)), perLong = 64 / bits;
            long[] data = new long[(indices.length + perLong - 1) / perLong];
            for (int i = 0; i < indices.length; i++) data[i / perLong] |= (long) indices[i] << (i % perLong * bits);
            return new PalettedContainerRO.PackedData<>(entries, Optional.of(LongStream.of(data)));
        } finally {
            release();
        }
    }

    /**
     * Sends every cell's registry id as a varint, without the game's bits, palette and packed
     * longs, so only this stub's read matches it.
     */
    public void write(FriendlyByteBuf buf) { for (int i = 0; i < size(); i++) buf.writeVarInt(registry.getId(at(i))); }
    public void read(FriendlyByteBuf buf) { values = new Object[size()]; for (int i = 0; i < values.length; i++) values[i] = registry.byId(buf.readVarInt()); }

    /** The container as a map: its packed values under "palette", the packed cell indices, if any, under "data" as longs. */
    public static <T> Codec<PalettedContainer<T>> codecRW(IdMap<T> registry, Codec<T> codec, Strategy strategy, T defaultValue) {
        return new Codec<>() {
            @SuppressWarnings("unchecked")
            @Override public <O> DataResult<O> encodeStart(DynamicOps<O> ops, PalettedContainer<T> container) {
                PalettedContainerRO.PackedData<T> packed = container.pack(registry, strategy);
                List<O> encoded = new ArrayList<>();
                for (T v : packed.paletteEntries()) { DataResult<O> r = codec.encodeStart(ops, v); if (r.result().isEmpty()) return DataResult.error(() -> "Unencodable palette entry " + v); encoded.add(r.result().get()); }
                DataResult<O> map = ops.set(ops.emptyMap(), "palette", ops.createList(encoded.stream()));
                return packed.storage().isEmpty() ? map : map.flatMap(m -> ops.set(m, "data", ops.createList(packed.storage().get().mapToObj(l -> ops.createNumeric(l)))));
            }
            @Override public <O> DataResult<PalettedContainer<T>> parse(DynamicOps<O> ops, O input) {
                // Entries that fail to parse become the default value; the game's codec fails the
                // whole parse instead.
                DataResult<List<T>> palette = ops.get(input, "palette").flatMap(ops::getStream).map(s -> s.map(o -> codec.parse(ops, o).result().orElse(defaultValue)).toList());
                return palette.flatMap(p -> {
                    PalettedContainer<T> out = new PalettedContainer<>(registry, defaultValue, strategy);
                    Optional<List<O>> longs = ops.get(input, "data").flatMap(ops::getStream).result().map(s -> s.toList());
                    if (longs.isEmpty()) { if (!p.isEmpty()) out.single = p.get(0); return DataResult.success(out); }
                    int width = strategy.size(), bits = Math.max(1, 32 - Integer.numberOfLeadingZeros(p.size() - 1)), perLong = 64 / bits;
                    for (int i = 0; i < out.size() && i / perLong < longs.get().size(); i++) {
                        long word = ops.getNumberValue(longs.get().get(i / perLong)).result().map(Number::longValue).orElse(0L);
                        int index = (int) (word >>> (i % perLong * bits) & ((1L << bits) - 1));
                        // Indices past the palette give the default value and short data leaves
                        // later cells at the default, where the game's codec reports an error.
                        out.set(i % width, i / (width * width), i / width % width, index < p.size() ? p.get(index) : defaultValue);
                    }
                    return DataResult.success(out);
                });
            }
        };
    }

    public static final class Strategy {
        public static final Strategy SECTION_STATES = new Strategy(4);
        public static final Strategy SECTION_BIOMES = new Strategy(2);

        private final int sizeBits;

        private Strategy(int sizeBits) { this.sizeBits = sizeBits; }

        public int size() { return 1 << sizeBits; }
        public int getIndex(int x, int y, int z) { return (y << sizeBits | z) << sizeBits | x; }
    }
}
