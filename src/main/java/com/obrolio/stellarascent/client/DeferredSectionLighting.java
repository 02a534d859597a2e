package com.obrolio.stellarascent.client;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Holds section meshes until they can be marked dirty for a lighting refresh.
 *
 * <p>The section key is weak, so stale relations vanish with their section.
 */
public final class DeferredSectionLighting<T, O> {
    /** Identity and render state of a section mesh. */
    public record Mesh(long address, long completions, boolean renderable) {}

    private record Waiting<O>(O owner, long address, long completions) {}

    private final WeakHashMap<T, Waiting<O>> waiting = new WeakHashMap<>();

    /** Records the owner and the mesh state observed before the change. */
    public void defer(T section, O owner, Mesh before) {
        // A second defer for the same section overwrites the earlier owner and baseline.
        waiting.put(section, new Waiting<>(owner, before.address,
                before.completions));
    }

    public void discard(T section) {
        waiting.remove(section);
    }

    public void clear() {
        waiting.clear();
    }

    public int size() {
        return waiting.size();
    }

    /**
     * Drops sections whose mesh was replaced, then marks up to {@code budget}
     * sections dirty once their mesh has completed again, is renderable and
     * their owner is ready.
     */
    public int drain(int budget, Function<T, Mesh> current,
            Predicate<O> ready, Consumer<T> dirty) {
        int repaired = 0;
        Iterator<Map.Entry<T, Waiting<O>>> iterator =
                waiting.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<T, Waiting<O>> entry = iterator.next();
            Waiting<O> prior = entry.getValue();
            Mesh mesh = current.apply(entry.getKey());
            // A different address means the mesh was replaced, so the entry is dropped even when
            // the budget is already spent.
            if (mesh.address != prior.address) {
                iterator.remove();
                continue;
            }
            // Requires a completion after the one seen at defer time, so a mesh that has not
            // rebuilt since the change is kept waiting.
            if (repaired < budget
                    && mesh.completions > prior.completions
                    && mesh.renderable
                    && ready.test(prior.owner)) {
                T section = entry.getKey();
                // Removed through the iterator before the callback, so the callback can touch the
                // map without a concurrent modification error.
                iterator.remove();
                dirty.accept(section);
                repaired++;
            }
        }
        return repaired;
    }
}
