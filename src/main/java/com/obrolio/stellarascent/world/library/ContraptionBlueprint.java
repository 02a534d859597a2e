package com.obrolio.stellarascent.world.library;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;

/**
 * The contraption file format: a compressed NBT compound with "LibraryVersion" 1, a "Name" and a
 * "Bodies" list, each body holding its root-relative "Position" and "Rotation" and a structure
 * "Template". inspect checks a blueprint against the library's limits and summarises it.
 */
public final class ContraptionBlueprint {
    /** At most this many connected bodies, and this many bounding-box cells in all. */
    private static final int MAX_BODIES = 16, MAX_CELLS = 262_144;
    /** Decoding stops beyond this much uncompressed NBT. */
    private static final long MAX_NBT_BYTES = 64L * 1024 * 1024;
    private static final int MAX_NAME = 48;

    /** What the library shows of a blueprint: name, body and block counts and its overall size. */
    public record Summary(String name, int parts, int blocks, int x, int y, int z) {}

    /**
     * A clean display name: control characters dropped, trimmed and cut to 48 characters;
     * "Contraption" when nothing is left.
     */
    public static String name(String requested) {
        // Null counts as empty. Control characters are filtered by code point, and the result is
        // trimmed.
        String clean = requested == null ? "" : requested.codePoints().filter(c -> !Character.isISOControl(c))
                .collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append).toString().trim();
        // Trimmed again because the cut can leave trailing spaces.
        if (clean.length() > MAX_NAME) clean = clean.substring(0, MAX_NAME).trim();
        return clean.isEmpty() ? "Contraption" : clean;
    }

    /** A list tag of the given values, in order. */
    public static ListTag doubles(double... values) {
        ListTag list = new ListTag();
        for (double value : values) list.add(DoubleTag.valueOf(value));
        return list;
    }

    public static byte[] encode(CompoundTag tag) throws IOException {
        // Checked first, so a tag that decode would refuse is never written. Refusal is an
        // IllegalArgumentException.
        inspect(tag);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        NbtIo.writeCompressed(tag, bytes);
        return bytes.toByteArray();
    }

    /** Reads a blueprint and checks it; malformed or oversized data is refused. */
    public static CompoundTag decode(byte[] bytes) throws IOException {
        // The accounter aborts reading once the uncompressed NBT passes 64 MiB.
        CompoundTag tag = NbtIo.readCompressed(new ByteArrayInputStream(bytes), NbtAccounter.create(MAX_NBT_BYTES));
        inspect(tag);
        return tag;
    }

    /**
     * Checks the version, body count, template sizes and total volume, and summarises the
     * blueprint. The size is the extent of all bodies' boxes around their positions, ignoring
     * their rotations.
     */
    public static Summary inspect(CompoundTag tag) {
        // A missing version reads as 0 and is refused like any other.
        if (tag == null || tag.getInt("LibraryVersion") != 1) throw new IllegalArgumentException("Unsupported contraption file version.");
        // A missing or wrongly typed list comes back empty and is refused as holding no bodies.
        ListTag bodies = tag.getList("Bodies", Tag.TAG_COMPOUND);
        if (bodies.isEmpty()) throw new IllegalArgumentException("The contraption file holds no bodies.");
        if (bodies.size() > MAX_BODIES) throw new IllegalArgumentException("This creation has more than 16 connected bodies.");
        long cells = 0;
        int blocks = 0;
        double minX = Double.POSITIVE_INFINITY, minY = Double.POSITIVE_INFINITY, minZ = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY, maxZ = Double.NEGATIVE_INFINITY;
        for (Tag raw : bodies) {
            CompoundTag body = (CompoundTag) raw;
            CompoundTag template = body.getCompound("Template");
            ListTag size = template.getList("size", Tag.TAG_INT);
            ListTag position = body.getList("Position", Tag.TAG_DOUBLE);
            if (size.size() != 3 || position.size() != 3 || body.getList("Rotation", Tag.TAG_DOUBLE).size() != 4)
                throw new IllegalArgumentException("A body of the contraption file is damaged.");
            int sx = size.getInt(0), sy = size.getInt(1), sz = size.getInt(2);
            if (sx < 1 || sy < 1 || sz < 1) throw new IllegalArgumentException("A body of the contraption file is empty.");
            // Capping sx * sy before multiplying by sz keeps the long product from overflowing.
            // cells never exceeds the limit before this add. A 64 x 64 x 64 body uses all 262,144
            // cells.
            cells += Math.min((long) sx * sy, MAX_CELLS + 1L) * sz;
            if (cells > MAX_CELLS) throw new IllegalArgumentException("This creation is too large to copy (262,144 occupied bounding-box cells).");
            blocks += template.getList("blocks", Tag.TAG_COMPOUND).size();
            double px = position.getDouble(0), py = position.getDouble(1), pz = position.getDouble(2);
            // Any NaN or infinite coordinate makes the sum non-finite. So do coordinates large
            // enough to overflow when added, and those are refused too.
            if (!Double.isFinite(px + py + pz)) throw new IllegalArgumentException("A body of the contraption file is misplaced.");
            minX = Math.min(minX, px); minY = Math.min(minY, py); minZ = Math.min(minZ, pz);
            // Each body's box runs from its position to position plus template size.
            maxX = Math.max(maxX, px + sx); maxY = Math.max(maxY, py + sy); maxZ = Math.max(maxZ, pz + sz);
        }
        // Extents round up, e.g. bodies at x 0 and 0.5, both 2 wide, span 2.5 and report 3.
        return new Summary(name(tag.getString("Name")), bodies.size(), blocks,
                (int) Math.ceil(maxX - minX), (int) Math.ceil(maxY - minY), (int) Math.ceil(maxZ - minZ));
    }

    private ContraptionBlueprint() {
    }
}
