/*
 * Checks the water-order cache on the render thread against the plain computation. It requires
 * that the input is already sorted far to near and that the cached visible list matches a fresh
 * filter. It then checks that a forced update scans every section and that an unforced update with
 * the same inputs reuses the result without visiting any.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher.RenderSection;
import net.minecraft.world.phys.Vec3;

/** Diagnostic parity against Sable's unchanged membership/order inputs. */
public final class NativeWaterOrderValidation {
    public static void validate() {
        requireFixture();
        final var body = ClientHugeWorld.body();
        // The body's render data must implement NativeWaterOrderView, which then calls back into
        // verify with its own cache and lists.
        if (body == null || !(body.getRenderData() instanceof NativeWaterOrderView view)) {
            throw new IllegalStateException("No actual native water-order owner");
        }
        view.stellarAscent$validateWaterOrder();
    }

    public static void verify(NativeWaterOrder<RenderSection> cache, List<RenderSection> order,
                              Set<RenderSection> visible, List<RenderSection> actual, Vec3 eye) {
        requireFixture();
        if (cache == null || order == null || actual == null || eye == null || order.size() < 2) {
            throw new IllegalStateException("No actual multi-section translucent order for parity");
        }
        final ArrayList<RenderSection> far = new ArrayList<>(order);
        // List.sort is stable, so sections at equal distance keep their original positions, and
        // ties alone never fail the check below.
        far.sort(Comparator.comparingDouble((RenderSection section) -> section.getOrigin().distToCenterSqr(eye)).reversed());
        same(order, far, "Original complete far-to-near order");
        final ArrayList<RenderSection> filter = new ArrayList<>();
        for (RenderSection section : order) if (visible.contains(section)) filter.add(section);
        same(actual, filter, "Actual cached visible water order");

        // The forced update also leaves the cache rebuilt for this exact order and visible set,
        // which is what makes the following unforced call a reuse.
        NativeWaterOrder.Observation used = cache.observe();
        try {
            same(cache.update(order, visible, true), filter, "Forced original filter");
            final long originalLookups = used.visited();
            same(cache.update(order, visible, false), filter, "Same-source retained filter");
            // Expects exactly 1 build and 1 reuse. For an order of 10 sections, 10 visits must be
            // counted after the forced call and still 10 after the reuse.
            if (used.builds() != 1L || used.reuses() != 1L || originalLookups != order.size() ||
                    used.visited() != originalLookups) {
                throw new IllegalStateException("Stable water-order query did not avoid the original full source scan");
            }
            StellarAscent.LOGGER.info("NATIVE WATER ORDER LIVE PARITY PASSED: {} actual complete translucent sections, {} visible; original far-to-near sort and full identity filter equal; 1 forced reference scan ({} visits), 1 controlled same-source reuse (0 visits), no render/index/cursor effects; reference={}; component witness, not moving-scene cache-hit or FPS evidence",
                    order.size(), filter.size(), originalLookups,
                    Boolean.getBoolean("stellarascent.referenceNativeWaterOrder"));
        } finally {
            // Always stops the observation, even if a check fails, so later calls to observe() do
            // not throw.
            cache.stopObserving(used);
        }
    }

    /**
     * Compares element by element using object identity, not equals. It reports a count mismatch
     * first, then the first index that differs.
     */
    private static void same(List<RenderSection> actual, List<RenderSection> expected, String label) {
        if (actual.size() != expected.size()) throw new IllegalStateException(label + " count differs");
        for (int i = 0; i < actual.size(); i++) if (actual.get(i) != expected.get(i)) {
            throw new IllegalStateException(label + " identity/order differs at " + i);
        }
    }

    private static void requireFixture() {
        // Requires both fixture properties, GPU frame timing switched off, and the render thread.
        if (!Boolean.getBoolean("stellarascent.hugeClientValidation") ||
                !Boolean.getBoolean("stellarascent.hugeClientPerformance") || GpuFrameTimings.measuring() ||
                !Minecraft.getInstance().isSameThread()) {
            throw new IllegalStateException("Water-order parity requires the unmeasured render-thread fixture");
        }
    }

    private NativeWaterOrderValidation() {
    }
}
