/*
 * Records every quadtree cell between the six full-face roots and a given list of leaf tiles. The
 * renderer can then draw a coarser ancestor until finer cells are prepared. The constructor walks
 * each leaf down from its face root, splitting into four on demand, and rejects leaves that do not
 * fall on that split. Nodes keep their insertion order, so the lists built from them are stable.
 * visible walks down from each ready root and descends only where all children are ready and the
 * caller's replacement test passes. It emits the cells where it stops, which cover each ready face
 * without overlap.
 */
package com.obrolio.stellarascent.world.huge;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

/**
 * Quadtree of every refinement split on the cube surface. Replacement is legal only when all
 * children are ready; the parent cell is rendered otherwise, so neither missing nor duplicated
 * surface is introduced.
 */
public final class SurfaceLodTree {
    /**
     * One full-face root per face in Face.values() order, so a face's ordinal indexes its root.
     */
    private final List<SurfaceLodPlan.Tile> roots;
    /**
     * branches maps each split node to its four children; nodes holds every root and child
     * created, in creation order.
     */
    private final Map<SurfaceLodPlan.Tile, List<SurfaceLodPlan.Tile>> branches = new LinkedHashMap<>();
    private final Set<SurfaceLodPlan.Tile> nodes = new LinkedHashSet<>();

    public SurfaceLodTree(CubeSurface surface, List<SurfaceLodPlan.Tile> leaves) {
        // Same cap as the tile budget SurfaceLodPlan.select accepts.
        if (leaves.size() > 16384) throw new IllegalArgumentException("Unbounded LOD tree");
        this.roots = Arrays.stream(CubeSurface.Face.values()).map(f -> new SurfaceLodPlan.Tile(f,
            -surface.halfExtent(), -surface.halfExtent(), surface.halfExtent() * 2L,
            surface.halfExtent() * 2L, 0)).toList();
        nodes.addAll(roots);
        for (SurfaceLodPlan.Tile leaf : leaves) {
            SurfaceLodPlan.Tile parent = roots.get(leaf.face().ordinal());
            if (!contains(parent, leaf)) throw new IllegalArgumentException("LOD leaf outside face");
            // Descends one level per step into the child containing the leaf. A leaf is rejected
            // if this passes its level without meeting it, or if no child contains it
            // (orElseThrow), as when it straddles a split.
            while (!parent.equals(leaf)) {
                if (parent.level() >= leaf.level()) throw new IllegalArgumentException("Leaf is not a quadtree cell");
                // computeIfAbsent shares branches among leaves with a common ancestor, so each
                // node is split only once.
                List<SurfaceLodPlan.Tile> children = branches.computeIfAbsent(parent, SurfaceLodTree::children);
                nodes.addAll(children);
                parent = children.stream().filter(c -> contains(c, leaf)).findFirst().orElseThrow();
            }
        }
    }

    private static boolean contains(SurfaceLodPlan.Tile p, SurfaceLodPlan.Tile c) {
        return p.face() == c.face() && c.u() >= p.u() && c.v() >= p.v()
            && c.u() + c.width() <= p.u() + p.width() && c.v() + c.depth() <= p.v() + p.depth();
    }

    /**
     * Splits exactly as SurfaceLodPlan.select does (the remainder goes to the second child) so
     * that its leaves can equal nodes built here.
     */
    private static List<SurfaceLodPlan.Tile> children(SurfaceLodPlan.Tile p) {
        long left = p.width() / 2L, top = p.depth() / 2L; var list = new ArrayList<SurfaceLodPlan.Tile>(4);
        for (int x = 0; x < 2; x++) for (int z = 0; z < 2; z++) list.add(new SurfaceLodPlan.Tile(p.face(),
            p.u() + (x == 0 ? 0 : left), p.v() + (z == 0 ? 0 : top),
            x == 0 ? left : p.width() - left, z == 0 ? top : p.depth() - top, p.level() + 1));
        return List.copyOf(list);
    }

    /** All nodes in parent-first order. */
    public List<SurfaceLodPlan.Tile> uploadOrder() {
        // The sort is stable, so nodes of one level keep creation order and every parent precedes
        // its children.
        return nodes.stream().sorted(Comparator.comparingInt(SurfaceLodPlan.Tile::level)).toList();
    }

    /** Unsampled children of sampled parents, coarsest first. */
    public List<SurfaceLodPlan.Tile> replacements(Predicate<SurfaceLodPlan.Tile> sampled) {
        LinkedHashSet<SurfaceLodPlan.Tile> needed = new LinkedHashSet<>();
        // Lists only children of sampled parents, so sampling advances one level below what is
        // already available.
        branches.forEach((parent, children) -> { if (sampled.test(parent))
            for (SurfaceLodPlan.Tile child : children) if (!sampled.test(child)) needed.add(child); });
        return needed.stream().sorted(Comparator.comparingInt(SurfaceLodPlan.Tile::level)).toList();
    }

    public Set<SurfaceLodPlan.Tile> nodes() {
        return Collections.unmodifiableSet(nodes);
    }

    /** Renders a ready node until all of its children are ready, then descends into them. */
    public List<SurfaceLodPlan.Tile> visible(Predicate<SurfaceLodPlan.Tile> ready) {
        return visible(ready, (parent, children) -> true);
    }

    /** A refined parent is only replaced once every in-view child is also refined. */
    public List<SurfaceLodPlan.Tile> visibleDetailed(Predicate<SurfaceLodPlan.Tile> ready,
        Predicate<SurfaceLodPlan.Tile> refined, Predicate<SurfaceLodPlan.Tile> inView) {
        // An unrefined parent may be replaced as soon as its children are ready; a refined one
        // waits until every in-view child is refined too, while out-of-view children only need to
        // be ready.
        return visible(ready, (parent, children) -> !refined.test(parent)
            || children.stream().filter(inView).allMatch(refined));
    }

    public List<SurfaceLodPlan.Tile> visible(Predicate<SurfaceLodPlan.Tile> ready,
        BiPredicate<SurfaceLodPlan.Tile, List<SurfaceLodPlan.Tile>> replacementReady) {
        ArrayList<SurfaceLodPlan.Tile> result = new ArrayList<>();
        // A root that is not ready contributes nothing, leaving its face out of the list.
        for (SurfaceLodPlan.Tile root : roots) if (ready.test(root)) collect(root, ready, replacementReady, result);
        return result;
    }

    private void collect(SurfaceLodPlan.Tile t, Predicate<SurfaceLodPlan.Tile> ready,
                         BiPredicate<SurfaceLodPlan.Tile, List<SurfaceLodPlan.Tile>> replacementReady,
                         List<SurfaceLodPlan.Tile> out) {
        List<SurfaceLodPlan.Tile> children = branches.get(t);
        // Descends only when the tile has been split, all four children are ready and the
        // replacement test accepts; otherwise the tile itself is drawn, so every emitted tile is
        // ready.
        if (children != null && children.stream().allMatch(ready) && replacementReady.test(t, children)) {
            for (SurfaceLodPlan.Tile c : children) collect(c, ready, replacementReady, out);
        } else out.add(t);
    }
}
