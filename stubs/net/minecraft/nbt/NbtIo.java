// Plain stand-in for Minecraft's net.minecraft.nbt.NbtIo: only what this project calls.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** The binary NBT format: a named root compound, each tag as its id, name and payload. */
public final class NbtIo {
    private NbtIo() {}

    public static void write(CompoundTag tag, DataOutput output) throws IOException {
        output.writeByte(Tag.TAG_COMPOUND);
        output.writeUTF("");
        tag.write(output);
    }

    public static CompoundTag read(DataInput input, NbtAccounter accounter) throws IOException {
        if (input.readByte() != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a named compound tag");
        input.readUTF();
        return (CompoundTag) readPayload(input, Tag.TAG_COMPOUND, accounter);
    }

    /** A compound written as its type id and payload, without a name (the network form). */
    public static CompoundTag readUnnamed(DataInput input, NbtAccounter accounter) throws IOException {
        if (input.readByte() != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a compound tag");
        return (CompoundTag) readPayload(input, Tag.TAG_COMPOUND, accounter);
    }

    /**
     * Finishes the gzip data but leaves output open; Minecraft's version closes the stream it is
     * given.
     */
    public static void writeCompressed(CompoundTag tag, OutputStream output) throws IOException {
        GZIPOutputStream zip = new GZIPOutputStream(output);
        DataOutputStream data = new DataOutputStream(zip);
        write(tag, data);
        data.flush();
        zip.finish();
    }

    public static void writeCompressed(CompoundTag tag, Path path) throws IOException {
        try (OutputStream output = Files.newOutputStream(path)) { writeCompressed(tag, output); }
    }

    public static CompoundTag readCompressed(InputStream input, NbtAccounter accounter) throws IOException {
        return read(new DataInputStream(new BufferedInputStream(new GZIPInputStream(input))), accounter);
    }

    public static CompoundTag readCompressed(Path path, NbtAccounter accounter) throws IOException {
        try (InputStream input = Files.newInputStream(path)) { return readCompressed(input, accounter); }
    }

    private static Tag readPayload(DataInput in, int type, NbtAccounter acc) throws IOException {
        switch (type) {
            case Tag.TAG_BYTE: acc.accountBytes(9); return ByteTag.valueOf(in.readByte());
            case Tag.TAG_SHORT: acc.accountBytes(10); return ShortTag.valueOf(in.readShort());
            case Tag.TAG_INT: acc.accountBytes(12); return IntTag.valueOf(in.readInt());
            case Tag.TAG_LONG: acc.accountBytes(16); return LongTag.valueOf(in.readLong());
            case Tag.TAG_FLOAT: acc.accountBytes(12); return FloatTag.valueOf(in.readFloat());
            case Tag.TAG_DOUBLE: acc.accountBytes(16); return DoubleTag.valueOf(in.readDouble());
            case Tag.TAG_STRING: { String s = in.readUTF(); acc.accountBytes(36 + 2L * s.length()); return StringTag.valueOf(s); }
            case Tag.TAG_BYTE_ARRAY: { int n = in.readInt(); acc.accountBytes(24 + n); byte[] a = new byte[n]; in.readFully(a); return new ByteArrayTag(a); }
            case Tag.TAG_INT_ARRAY: { int n = in.readInt(); acc.accountBytes(24 + 4L * n); int[] a = new int[n]; for (int i = 0; i < n; i++) a[i] = in.readInt(); return new IntArrayTag(a); }
            case Tag.TAG_LONG_ARRAY: { int n = in.readInt(); acc.accountBytes(24 + 8L * n); long[] a = new long[n]; for (int i = 0; i < n; i++) a[i] = in.readLong(); return new LongArrayTag(a); }
            case Tag.TAG_LIST: {
                acc.pushDepth();
                int element = in.readByte(), n = in.readInt();
                acc.accountBytes(37 + 4L * n);
                ListTag list = new ListTag();
                for (int i = 0; i < n; i++) list.add(readPayload(in, element, acc));
                acc.popDepth();
                return list;
            }
            case Tag.TAG_COMPOUND: {
                acc.pushDepth();
                acc.accountBytes(48);
                CompoundTag tag = new CompoundTag();
                for (int id; (id = in.readByte()) != 0; ) { String key = in.readUTF(); acc.accountBytes(36 + 2L * key.length()); tag.put(key, readPayload(in, id, acc)); }
                acc.popDepth();
                return tag;
            }
            default: throw new IOException("Invalid tag id: " + type);
        }
    }
}
