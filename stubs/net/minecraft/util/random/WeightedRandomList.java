// Plain stand-in for Minecraft's net.minecraft.util.random.WeightedRandomList: only what this project calls.
package net.minecraft.util.random;

import java.util.List;
import java.util.Optional;

import net.minecraft.util.RandomSource;

/** A fixed list drawn from at random; entries that are WeightedEntry count by their weight, others count 1. */
public final class WeightedRandomList<E> {
    private final List<E> items;

    private WeightedRandomList(List<E> items) { this.items = List.copyOf(items); }

    public static <E> WeightedRandomList<E> create() { return new WeightedRandomList<>(List.of()); }
    public static <E> WeightedRandomList<E> create(List<E> items) { return new WeightedRandomList<>(items); }
    public boolean isEmpty() { return items.isEmpty(); }
    public List<E> unwrap() { return items; }

    private static int weight(Object e) { return e instanceof WeightedEntry w ? Math.max(0, w.weight()) : 1; }

    public Optional<E> getRandom(RandomSource random) {
        int total = 0;
        for (E e : items) total += weight(e);
        if (total <= 0) return Optional.empty();
        int roll = random.nextInt(total);
        for (E e : items) if ((roll -= weight(e)) < 0) return Optional.of(e);
        return Optional.empty();
    }
}
