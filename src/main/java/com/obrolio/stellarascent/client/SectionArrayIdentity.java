package com.obrolio.stellarascent.client;

/** Identity comparison of section arrays: same length and the very same object in every slot. */
final class SectionArrayIdentity {
    /**
     * Null matches only null, through the reference check. Slots compare by reference, never by
     * equals().
     */
    static boolean same(Object[] kept, Object[] current) {
        if (kept == current) return true;
        if (kept == null || current == null || kept.length != current.length) return false;
        for (int i = 0; i < kept.length; i++) if (kept[i] != current[i]) return false;
        return true;
    }

    private SectionArrayIdentity() {}
}
