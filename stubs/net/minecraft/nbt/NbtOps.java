// Plain stand-in for Minecraft's net.minecraft.nbt.NbtOps: only what this project calls.
package net.minecraft.nbt;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.stream.Stream;

/** Values as NBT tags. */
public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {}

    /**
     * Gives an empty compound here; Minecraft's NbtOps gives the end tag.
     */
    @Override public Tag empty() { return new CompoundTag(); }
    @Override public Tag createString(String value) { return StringTag.valueOf(value); }
    @Override public Tag emptyMap() { return new CompoundTag(); }

    /**
     * Keeps the boxed type here; Minecraft's createNumeric gives a DoubleTag for any number.
     */
    @Override
    public Tag createNumeric(Number value) {
        if (value instanceof Integer i) return IntTag.valueOf(i);
        if (value instanceof Long l) return LongTag.valueOf(l);
        if (value instanceof Float f) return FloatTag.valueOf(f);
        if (value instanceof Short s) return ShortTag.valueOf(s);
        if (value instanceof Byte b) return ByteTag.valueOf(b);
        return DoubleTag.valueOf(value.doubleValue());
    }

    @Override
    public Tag createList(Stream<Tag> values) {
        ListTag list = new ListTag();
        values.forEach(list::add);
        return list;
    }

    @Override
    public DataResult<Tag> set(Tag map, String key, Tag value) {
        if (!(map instanceof CompoundTag compound)) return DataResult.error(() -> "mergeToMap called with not a map: " + map);
        CompoundTag copy = compound.copy();
        copy.put(key, value);
        return DataResult.success(copy);
    }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag n ? DataResult.success(n.getAsNumber()) : DataResult.error(() -> "Not a number");
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag s ? DataResult.success(s.getAsString()) : DataResult.error(() -> "Not a string");
    }

    /**
     * Streams only lists here; Minecraft also streams byte, int and long array tags.
     */
    @Override
    public DataResult<Stream<Tag>> getStream(Tag input) {
        return input instanceof ListTag list ? DataResult.success(list.stream()) : DataResult.error(() -> "Not a list");
    }

    @Override
    public DataResult<Tag> get(Tag map, String key) {
        Tag value = map instanceof CompoundTag c ? c.get(key) : null;
        return value != null ? DataResult.success(value) : DataResult.error(() -> "No key " + key + " in " + map);
    }
}
