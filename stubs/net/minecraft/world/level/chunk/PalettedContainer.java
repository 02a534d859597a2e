// Plain stand-in for Minecraft's net.minecraft.world.level.chunk.PalettedContainer: only what this project calls.
package net.minecraft.world.level.chunk;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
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
    public void acquire() {}
    public void release() {}

    public void write(FriendlyByteBuf buf) { for (int i = 0; i < size(); i++) buf.writeVarInt(registry.getId(at(i))); }
    public void read(FriendlyByteBuf buf) { values = new Object[size()]; for (int i = 0; i < values.length; i++) values[i] = registry.byId(buf.readVarInt()); }

    /** The container as a map: its distinct values under "palette", each cell's palette index under "data". */
    public static <T> Codec<PalettedContainer<T>> codecRW(IdMap<T> registry, Codec<T> codec, Strategy strategy, T defaultValue) {
        return new Codec<>() {
            @SuppressWarnings("unchecked")
            @Override public <O> DataResult<O> encodeStart(DynamicOps<O> ops, PalettedContainer<T> container) {
                List<T> palette = new ArrayList<>();
                List<O> data = new ArrayList<>();
                for (int c = 0; c < container.size(); c++) { T v = container.at(c); int i = palette.indexOf(v); if (i < 0) { i = palette.size(); palette.add(v); } data.add(ops.createInt(i)); }
                List<O> encoded = new ArrayList<>();
                for (T v : palette) { DataResult<O> r = codec.encodeStart(ops, v); if (r.result().isEmpty()) return DataResult.error(() -> "Unencodable palette entry " + v); encoded.add(r.result().get()); }
                return ops.set(ops.emptyMap(), "palette", ops.createList(encoded.stream())).flatMap(m -> ops.set(m, "data", ops.createList(data.stream())));
            }
            @Override public <O> DataResult<PalettedContainer<T>> parse(DynamicOps<O> ops, O input) {
                DataResult<List<T>> palette = ops.get(input, "palette").flatMap(ops::getStream).map(s -> s.map(o -> codec.parse(ops, o).result().orElse(defaultValue)).toList());
                return palette.flatMap(p -> ops.get(input, "data").flatMap(ops::getStream).map(s -> {
                    PalettedContainer<T> out = new PalettedContainer<>(registry, defaultValue, strategy);
                    List<O> cells = s.toList();
                    int width = strategy.size();
                    for (int i = 0; i < cells.size() && i < out.size(); i++) { int index = ops.getNumberValue(cells.get(i)).result().map(Number::intValue).orElse(0); out.set(i % width, i / (width * width), i / width % width, index < p.size() ? p.get(index) : defaultValue); }
                    return out;
                }));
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
