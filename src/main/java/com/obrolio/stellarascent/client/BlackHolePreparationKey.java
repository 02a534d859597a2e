/*
 * Serves as a lookup key built from three references compared by identity and six numbers compared
 * by exact bit pattern, with hashCode consistent with equals.
 */
package com.obrolio.stellarascent.client;

record BlackHolePreparationKey(Object packet, Object holes, Object context, int system,
        double x, double y, double z, double time, double rate) {
    /**
     * Raw bits make 0.0 and -0.0 different keys, and a NaN matches another NaN with the same bit
     * pattern, unlike with ==.
     */
    private static long bits(double value) { return Double.doubleToRawLongBits(value); }

    @Override public boolean equals(Object other) {
        // Equal but distinct packet, holes or context objects do not match.
        return other instanceof BlackHolePreparationKey key && packet == key.packet && holes == key.holes
                && context == key.context && system == key.system && bits(x) == bits(key.x)
                && bits(y) == bits(key.y) && bits(z) == bits(key.z) && bits(time) == bits(key.time)
                && bits(rate) == bits(key.rate);
    }

    @Override public int hashCode() {
        // Identity hashes agree with the identity comparison used in equals.
        int hash = System.identityHashCode(packet);
        hash = 31 * hash + System.identityHashCode(holes);
        hash = 31 * hash + System.identityHashCode(context);
        hash = 31 * hash + system;
        hash = 31 * hash + Long.hashCode(bits(x));
        hash = 31 * hash + Long.hashCode(bits(y));
        hash = 31 * hash + Long.hashCode(bits(z));
        hash = 31 * hash + Long.hashCode(bits(time));
        return 31 * hash + Long.hashCode(bits(rate));
    }
}
