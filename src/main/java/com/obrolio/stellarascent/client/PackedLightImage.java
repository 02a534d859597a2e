/*
 * Stores a section's light either as a 2048-byte nibble array (4096 four-bit values) or as one
 * uniform level, and keeps a private copy of any array. Two comparisons are offered: sameValues
 * and same treat a uniform level as equal to an array filled with it, while sameRepresentation and
 * exact also require the same storage form.
 */
package com.obrolio.stellarascent.client;

import java.util.Arrays;

/** Light storage held either as a 2048-byte nibble array or as one uniform fill level. */
final class PackedLightImage {
    private final byte[] data;
    private final int fill;

    private PackedLightImage(byte[] data, int fill) {
        this.data = data == null ? null : data.clone();
        this.fill = fill;
    }

    /**
     * When an array is given, fill is not range-checked, but it is still compared by
     * sameRepresentation.
     */
    static PackedLightImage copy(byte[] data, int fill) {
        if ((data != null && data.length != 2048) || (data == null && (fill < 0 || fill > 15)))
            throw new IllegalArgumentException("Unknown light representation");
        return new PackedLightImage(data, fill);
    }

    boolean sameValues(PackedLightImage other) {
        if (other == null) return false;
        if (data == null && other.data == null) return fill == other.fill;
        if (data != null && other.data != null) return Arrays.equals(data, other.data);
        // In the mixed case the uniform level must fill both nibbles of every byte; for example,
        // level 7 expects 0x77 in all 2048 cells.
        byte[] packed = data == null ? other.data : data;
        int value = data == null ? fill : other.fill;
        byte expected = (byte) (value | value << 4);
        for (byte cell : packed) if (cell != expected) return false;
        return true;
    }

    static boolean same(PackedLightImage left, PackedLightImage right) {
        return left == null ? right == null : left.sameValues(right);
    }

    boolean sameRepresentation(PackedLightImage other) {
        return other != null && fill == other.fill && (data == null ? other.data == null : other.data != null && Arrays.equals(data, other.data));
    }

    static boolean exact(PackedLightImage left, PackedLightImage right) {
        return left == null ? right == null : left.sameRepresentation(right);
    }
}
