/*
 * Keeps the latest copied batch per column and, in finish, clears a column's dirty mark only when
 * that same batch is still installed and passes clean.
 */
package com.obrolio.stellarascent.client;

/** Clears dirty markers only for copied batches that are still installed and still current. */
final class RefreshCurrentChecks<K, B> {
    private final java.util.Map<K, B> candidates = new java.util.LinkedHashMap<>();

    void copied(K column, B batch) { candidates.put(column, batch); }
    /**
     * Identity comparison keeps a newer copy when an older batch's failure arrives late.
     */
    void failed(K column, B batch) { if (candidates.get(column) == batch) candidates.remove(column); }

    void finish(java.util.Map<K, B> installed, java.util.Set<K> dirty, java.util.function.BiPredicate<K, B> clean) {
        for (java.util.Map.Entry<K, B> candidate : candidates.entrySet()) {
            K column = candidate.getKey();
            B batch = candidate.getValue();
            if (installed.get(column) == batch && dirty.contains(column) && clean.test(column, batch)) dirty.remove(column);
        }
    }
}
