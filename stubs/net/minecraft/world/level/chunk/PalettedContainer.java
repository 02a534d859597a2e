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
    private final Object[] values;

    public PalettedContainer(IdMap<T> registry, T value, Strategy strategy) {
        this.registry = registry; this.strategy = strategy; this.initial = value;
        this.values = new Object[strategy.size() * strategy.size() * strategy.size()];
        Arrays.fill(values, value);
    }

    @SuppressWarnings("unchecked")
    @Override public T get(int x, int y, int z) { return (T) values[strategy.getIndex(x, y, z)]; }
    public void set(int x, int y, int z, T value) { values[strategy.getIndex(x, y, z)] = value; }
    @SuppressWarnings("unchecked")
    public T getAndSet(int x, int y, int z, T value) { int i = strategy.getIndex(x, y, z); T old = (T) values[i]; values[i] = value; return old; }
    public T getAndSetUnchecked(int x, int y, int z, T value) { return getAndSet(x, y, z, value); }
    @SuppressWarnings("unchecked")
    @Override public boolean maybeHas(Predicate<T> predicate) { for (Object v : values) if (predicate.test((T) v)) return true; return false; }
    @Override public PalettedContainer<T> recreate() { return new PalettedContainer<>(registry, initial, strategy); }
    public PalettedContainer<T> copy() { PalettedContainer<T> c = recreate(); System.arraycopy(values, 0, c.values, 0, values.length); return c; }
    public void acquire() {}
    public void release() {}

    @SuppressWarnings("unchecked")
    public void write(FriendlyByteBuf buf) { for (Object v : values) buf.writeVarInt(registry.getId((T) v)); }
    public void read(FriendlyByteBuf buf) { for (int i = 0; i < values.length; i++) values[i] = registry.byId(buf.readVarInt()); }

    /** The container as a map: its distinct values under "palette", each cell's palette index under "data". */
    public static <T> Codec<PalettedContainer<T>> codecRW(IdMap<T> registry, Codec<T> codec, Strategy strategy, T defaultValue) {
        return new Codec<>() {
            @SuppressWarnings("unchecked")
            @Override public <O> DataResult<O> encodeStart(DynamicOps<O> ops, PalettedContainer<T> container) {
                List<T> palette = new ArrayList<>();
                List<O> data = new ArrayList<>();
                for (Object v : container.values) { int i = palette.indexOf(v); if (i < 0) { i = palette.size(); palette.add((T) v); } data.add(ops.createInt(i)); }
                List<O> encoded = new ArrayList<>();
                for (T v : palette) { DataResult<O> r = codec.encodeStart(ops, v); if (r.result().isEmpty()) return DataResult.error(() -> "Unencodable palette entry " + v); encoded.add(r.result().get()); }
                return ops.set(ops.emptyMap(), "palette", ops.createList(encoded.stream())).flatMap(m -> ops.set(m, "data", ops.createList(data.stream())));
            }
            @Override public <O> DataResult<PalettedContainer<T>> parse(DynamicOps<O> ops, O input) {
                DataResult<List<T>> palette = ops.get(input, "palette").flatMap(ops::getStream).map(s -> s.map(o -> codec.parse(ops, o).result().orElse(defaultValue)).toList());
                return palette.flatMap(p -> ops.get(input, "data").flatMap(ops::getStream).map(s -> {
                    PalettedContainer<T> out = new PalettedContainer<>(registry, defaultValue, strategy);
                    List<O> cells = s.toList();
                    for (int i = 0; i < cells.size() && i < out.values.length; i++) { int index = ops.getNumberValue(cells.get(i)).result().map(Number::intValue).orElse(0); out.values[i] = index < p.size() ? p.get(index) : defaultValue; }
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
