/*
 * Holds the page set a peer has hinted as visible for one handoff lease, admitting only hinted
 * keys that also appear in the locally retained interest list. A view may arrive as up to
 * MAX_PARTS numbered parts; accept gathers them and authenticates the combined set through select
 * once every slot is filled. Each accept first calls pages, which discards an accepted view or
 * partial assembly belonging to any other lease. A lease is settled once: after a successful
 * selection or a size overflow, further accepts for it return false. page rebuilds a key from
 * section offsets relative to a patch and yields it only when that patch owns the whole page.
 */
package com.obrolio.stellarascent.world.huge;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/** Authenticates compact near-view hints against the exact seamless handoff frontier. */
public final class HandoffViewPriority {
    /**
     * Part and total limits interact: 11 parts of 768 pages could reach 8448, above MAX_HINTS,
     * which accept treats as overflow.
     */
    public static final int MAX_HINTS = 8192, MAX_PART_PAGES = 768, MAX_PARTS = 11,
            MAX_AGGREGATE_HINTS = 65536;
    /** Kill switch for handoff view priority. */
    public static final boolean ENABLED = Boolean.parseBoolean(
            System.getProperty("stellarascent.handoffViewPriority", "true"));
    /**
     * Lease whose view was settled, paired with visible.
     */
    private Lease accepted;

    /** Identity of a handoff lease. */
    public record Lease(UUID source, UUID destination, long sequence, UUID body) {
        /**
         * Rejects missing ids, ids equal to new UUID(0, 0), a negative sequence, and a lease whose
         * source equals its destination.
         */
        private boolean valid() {
            UUID none = new UUID(0L, 0L);
            return source != null && destination != null && body != null && sequence >= 0L
                    && !source.equals(none) && !destination.equals(none) && !body.equals(none)
                    && !source.equals(destination);
        }
    }

    private Set<PageKey> visible = Set.of();
    private Lease assembling;
    private List<List<PageKey>> parts;
    private int receivedParts, receivedPages;

    /** Returns an immutable retained intersection, or null for an invalid/corrupt request. */
    public static Set<PageKey> select(Lease current, Lease request,
            Collection<LocalPageWindow.Interest> retained, Collection<PageKey> hints) {
        // Null means rejection: lease mismatch, missing collections, or an empty or oversized hint
        // list.
        if (current == null || request == null || !current.valid() || !current.equals(request)
                || retained == null || hints == null || hints.isEmpty() || hints.size() > MAX_HINTS) {
            return null;
        }
        HashSet<PageKey> requested = new HashSet<>();
        for (PageKey key : hints) {
            // A single null key rejects the whole request rather than being skipped.
            if (key == null) {
                return null;
            }
            requested.add(key);
        }
        // Iterates retained rather than hints, so the result keeps retained's order, drops unknown
        // hints and collapses duplicates.
        LinkedHashSet<PageKey> selected = new LinkedHashSet<>();
        for (LocalPageWindow.Interest page : retained) {
            if (requested.contains(page.key())) {
                selected.add(page.key());
            }
        }
        return Collections.unmodifiableSet(selected);
    }

    public boolean accept(Lease current, Lease request, Collection<LocalPageWindow.Interest> retained,
            Collection<PageKey> hints) {
        // A single-part view is part 0 of 1.
        return accept(current, request, retained, 0, 1, hints);
    }

    /** Assembles one view from its numbered parts, then authenticates it as a whole. */
    public boolean accept(Lease current, Lease request, Collection<LocalPageWindow.Interest> retained,
            int part, int count, Collection<PageKey> hints) {
        // Runs first so state from another lease is gone before the checks; afterwards accepted is
        // either null or this lease.
        pages(current);
        // current.equals(accepted) refuses any further part once this lease has been settled.
        if (current == null || request == null || !current.valid() || !current.equals(request)
                || current.equals(accepted) || count < 1 || count > MAX_PARTS || part < 0 || part >= count
                || hints == null || hints.isEmpty() || hints.size() > MAX_PART_PAGES) {
            return false;
        }
        for (PageKey key : hints)
            if (key == null)
                return false;
        // The first part fixes the slot count; a later part with a different count or an
        // already-filled index is refused without disturbing the assembly.
        if (assembling == null) {
            assembling = current;
            parts = new ArrayList<>(Collections.nCopies(count, null));
            receivedPages = receivedParts = 0;
        }
        if (parts.size() != count || parts.get(part) != null)
            return false;
        // Overflow settles the lease with an empty view, so it cannot be retried; ten parts of 768
        // (7680) plus another 768 reaches 8448 and trips this.
        if (receivedPages + hints.size() > MAX_HINTS) {
            clearAssembly();
            accepted = current;
            visible = Set.of();
            return false;
        }
        parts.set(part, List.copyOf(hints));
        receivedParts++;
        receivedPages += hints.size();
        if (receivedParts != count)
            return false;
        // Parts are concatenated in index order regardless of arrival order.
        ArrayList<PageKey> combined = new ArrayList<>(receivedPages);
        for (List<PageKey> entries : parts)
            combined.addAll(entries);
        Set<PageKey> selected = select(current, request, retained, combined);
        clearAssembly();
        // A rejected selection leaves no accepted view and an empty assembly, so the same lease
        // may be sent again.
        if (selected == null)
            return false;
        accepted = current;
        visible = selected;
        // An empty intersection still settles the lease but reports false.
        return !visible.isEmpty();
    }

    /** Returns the accepted view for this exact lease, clearing every stale predecessor. */
    public Set<PageKey> pages(Lease current) {
        // A null lease drops both the accepted view and any assembly.
        if (current == null) {
            clear();
            return Set.of();
        }
        if (accepted != null && !current.equals(accepted)) {
            accepted = null;
            visible = Set.of();
        }
        if (assembling != null && !current.equals(assembling)) {
            clearAssembly();
        }
        return current.equals(accepted) ? visible : Set.of();
    }

    private void clearAssembly() {
        assembling = null;
        parts = null;
        receivedPages = receivedParts = 0;
    }

    public void clear() {
        accepted = null;
        visible = Set.of();
        clearAssembly();
    }

    /** Reconstructs a page key and returns it only if the patch owns the entire page. */
    public static PageKey page(CubeSurface.Patch patch, int centerX, int centerZ,
            int sectionX, int sectionY, int sectionZ) {
        // Requires a plain patch whose three origins are all multiples of 16; OR-ing them tests
        // their low four bits at once.
        if (patch == null || patch.inverted() || patch.end() || patch.remote()
                || ((patch.originU() | patch.originV() | patch.originHeight()) & 15L) != 0L) {
            return null;
        }
        try {
            // Page coordinates are the origin in pages plus the section's offset from the centre
            // section, with overflow detected by addExact.
            PageKey key = new PageKey(patch.surface().body(), patch.face(),
                    Math.addExact(patch.originU() / 16L, (long) sectionX - centerX),
                    Math.addExact(patch.originV() / 16L, (long) sectionZ - centerZ),
                    Math.addExact(patch.originHeight() / 16L, sectionY));
            return new PageOwnership(patch.surface(), key).entire() ? key : null;
        } catch (ArithmeticException | IllegalArgumentException invalid) {
            return null;
        }
    }
}
