/*
 * Turns one section of a vanilla chunk's saved NBT into a self-contained page and back. capture
 * copies the section's palettes, without Y and light, together with the block entities and block
 * and fluid ticks whose y lies in that section, shifted to coordinates 0..15. positioned shifts
 * those lists back to a caller-given origin. encode and decode turn pages into bytes and back,
 * checking the same shape and a 2 MiB size limit.
 */
package com.obrolio.stellarascent.world.huge;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;

/** One serialized vanilla chunk section with its block entities and ticks in section-relative coordinates. */
public final class NativeTerrainPage {
    public static final int VERSION = 1;
    public static final int SOURCE_SEA_LEVEL = 64;

    private NativeTerrainPage() {}

    /**
     * Throws when the chunk has no section with the given Y. Block origins use multiplyExact, so
     * overflowing chunk coordinates throw instead of wrapping.
     */
    public static CompoundTag capture(CompoundTag chunk, int sectionY) {
        CompoundTag page = new CompoundTag();
        page.putInt("Format", VERSION);
        CompoundTag section = null;
        for (Tag raw : chunk.getList("sections", Tag.TAG_COMPOUND)) {
            CompoundTag candidate = (CompoundTag) raw;
            if (candidate.getInt("Y") == sectionY) { section = candidate.copy(); break; }
        }
        if (section == null) throw new IllegalArgumentException("Missing serialized vanilla section " + sectionY);
        // Y is dropped because the page's placement comes from the caller through positioned, and
        // light arrays are not carried in the page.
        section.remove("Y");
        section.remove("BlockLight");
        section.remove("SkyLight");
        page.put("Section", section);

        int x = Math.multiplyExact(chunk.getInt("xPos"), 16);
        int y = Math.multiplyExact(sectionY, 16);
        int z = Math.multiplyExact(chunk.getInt("zPos"), 16);
        for (String key : List.of("block_entities", "block_ticks", "fluid_ticks")) {
            ListTag list = new ListTag();
            for (Tag raw : chunk.getList(key, Tag.TAG_COMPOUND)) {
                CompoundTag tag = (CompoundTag) raw;
                int by = tag.getInt("y");
                // Entries are picked by y alone; one in the right height range but outside the
                // chunk's x or z span throws. Example: xPos 2 covers x 32..47, so an entry at x =
                // 50 is rejected.
                if (by < y || by >= y + 16) continue;
                if (tag.getInt("x") < x || tag.getInt("x") >= x + 16
                        || tag.getInt("z") < z || tag.getInt("z") >= z + 16) {
                    throw new IllegalArgumentException("Native section contains foreign block/tick");
                }
                tag = tag.copy();
                // Example: sectionY 4 gives base y 64, so an entry at y = 70 is stored as 6.
                translate(tag, -x, -y, -z);
                list.add(tag);
            }
            page.put(key, list);
        }
        if (chunk.contains("structures", Tag.TAG_COMPOUND))
            page.put("Structures", chunk.getCompound("structures").copy());
        if (chunk.contains("DataVersion")) page.putInt("DataVersion", chunk.getInt("DataVersion"));
        return page;
    }

    /**
     * Copies each entry, rejects any outside 0..15, then adds the origin, leaving the page itself
     * unchanged.
     */
    public static ListTag positioned(CompoundTag page, String key, int x, int y, int z) {
        ListTag output = new ListTag();
        for (Tag raw : page.getList(key, Tag.TAG_COMPOUND)) {
            CompoundTag tag = ((CompoundTag) raw).copy();
            validatePosition(tag);
            translate(tag, x, y, z);
            output.add(tag);
        }
        return output;
    }

    private static void validatePosition(CompoundTag tag) {
        int x = tag.getInt("x"), y = tag.getInt("y"), z = tag.getInt("z");
        if (x < 0 || x > 15 || y < 0 || y > 15 || z < 0 || z > 15)
            throw new IllegalArgumentException("Section-relative coordinate outside page");
    }

    /**
     * addExact throws ArithmeticException on overflow instead of wrapping the coordinate.
     */
    private static void translate(CompoundTag tag, int x, int y, int z) {
        tag.putInt("x", Math.addExact(tag.getInt("x"), x));
        tag.putInt("y", Math.addExact(tag.getInt("y"), y));
        tag.putInt("z", Math.addExact(tag.getInt("z"), z));
    }

    /**
     * Validates before writing, so a malformed page is never encoded, and rejects output over 2
     * MiB.
     */
    public static byte[] encode(CompoundTag page) throws IOException {
        validate(page);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (DataOutputStream data = new DataOutputStream(output)) { NbtIo.write(page, data); }
        byte[] bytes = output.toByteArray();
        if (bytes.length > 2097152) throw new IOException("Native terrain page too large");
        return bytes;
    }

    public static CompoundTag decode(byte[] bytes) throws IOException {
        // The size check runs before parsing; the NBT reader is further limited to a 16 MiB quota
        // and nesting depth 64.
        if (bytes.length > 2097152) throw new IOException("Native terrain page too large");
        try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(bytes))) {
            CompoundTag tag = NbtIo.read(input, new NbtAccounter(
                    16777216L, 64));
            // Any byte left after the compound means the buffer holds more than one page and is
            // rejected.
            if (input.read() != -1) throw new IOException("Trailing native page data");
            validate(tag);
            return tag;
        } catch (RuntimeException error) {
            throw new IOException("Invalid native terrain page", error);
        }
    }

    /**
     * Requires format 1, a Section with block_states and biomes compounds, and all three entry
     * lists, each with positions inside 0..15.
     */
    private static void validate(CompoundTag tag) {
        if (tag == null || tag.getInt("Format") != VERSION || !tag.contains("Section", Tag.TAG_COMPOUND))
            throw new IllegalArgumentException("Unrecognized native terrain page");
        CompoundTag section = tag.getCompound("Section");
        if (!section.contains("block_states", Tag.TAG_COMPOUND)
                || !section.contains("biomes", Tag.TAG_COMPOUND))
            throw new IllegalArgumentException("Incomplete section palettes");
        for (String key : List.of("block_entities", "block_ticks", "fluid_ticks")) {
            if (!tag.contains(key, Tag.TAG_LIST)) throw new IllegalArgumentException("Missing " + key);
            for (Tag raw : tag.getList(key, Tag.TAG_COMPOUND)) validatePosition((CompoundTag) raw);
        }
    }
}
