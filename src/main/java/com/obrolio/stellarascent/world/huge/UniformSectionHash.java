package com.obrolio.stellarascent.world.huge;

/**
 * Hash of a 16x16x16 section filled with a single state value; the result for state 0 is cached.
 */
final class UniformSectionHash {
    static final long OFFSET = 0xcbf29ce484222325L;
    static final long PRIME = 0x100000001b3L;
    private static final long ZERO = calculate(0);

    static long digest(int state) {
        return state == 0 ? ZERO : calculate(state);
    }

    private static long calculate(int state) {
        long hash = OFFSET;
        // Each step XORs the whole int rather than a single byte, so the hash differs from
        // byte-wise FNV.
        for (int i = 0; i < 16 * 16 * 16; i++) hash = (hash ^ state) * PRIME;
        return hash;
    }

    private UniformSectionHash() {}
}
