package com.obrolio.stellarascent.client;

/**
 * Memoizes roof lookups for columns inside the given light bounds.
 * Absent columns are not cached and return Integer.MIN_VALUE instead of
 * being promoted to roof Y zero.
 */
final class NativeRoofMemo {
    private static final boolean VALIDATING =
            Boolean.getBoolean("stellarascent.hugeClientValidation");

    interface Source {
        /** Bit 32 marks presence, the low 32 bits hold the signed roof Y; zero means absent. */
        long read(int x, int z);
    }

    private final NativeLightBounds bounds;
    private final Source source;
    private int[] roofs;
    private boolean[] known;

    private long calls;
    private long hits;
    private long reads;
    private long missing;

    NativeRoofMemo(NativeLightBounds bounds, Source source) {
        this.bounds = bounds;
        this.source = source;
    }

    /**
     * Bit 32 is set even for roof Y zero, so present(0) is nonzero and stays distinct from the
     * absent value 0.
     */
    static long present(int roof) {
        return (1L << 32) | Integer.toUnsignedLong(roof);
    }

    boolean contains(int x, int z) {
        return bounds.contains(x, z);
    }

    /**
     * Returns Integer.MIN_VALUE for absent columns without caching them, so every later call for
     * that column reads the source again.
     */
    int roof(int x, int z) {
        if (VALIDATING) calls++;
        // A negative index means the column lies outside the bounds; it is read but never cached.
        int index = bounds.index(x, z);
        if (index >= 0 && known != null && known[index]) {
            if (VALIDATING) hits++;
            return roofs[index];
        }
        if (VALIDATING) reads++;
        long original = source.read(x, z);
        if (original == 0) {
            if (VALIDATING) missing++;
            return Integer.MIN_VALUE;
        }
        // The low 32 bits hold the signed roof Y.
        int value = (int) original;
        if (index >= 0) {
            if (known == null) {
                // Allocated lazily on the first cacheable hit; 2304 is taken to cover every index
                // the bounds can return.
                roofs = new int[2304];
                known = new boolean[2304];
            }
            roofs[index] = value;
            known[index] = true;
        }
        return value;
    }

    long calls() {
        return calls;
    }

    long hits() {
        return hits;
    }

    long reads() {
        return reads;
    }

    long missing() {
        return missing;
    }
}
