/*
 * Collects per-metric nanoseconds and call counts for the frame in progress, then commits them at
 * each frame boundary as one row of preallocated flat arrays. `record` adds to the pending totals,
 * and `postFrame` either commits them as a row or discards them, then clears them. The first
 * boundary only primes: it keeps the partial totals gathered before it for reporting, because they
 * do not cover a whole frame. Boundaries marked incomplete are counted and discarded, and the row
 * capacity is fixed at construction. `writeJson` emits the metric names, the discarded initial and
 * trailing partials, and every committed row.
 */
package com.obrolio.stellarascent.client;

import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/** Accumulates per-frame metric nanoseconds and call counts into preallocated trace rows. */
final class FrameCostAccumulator {
    /** The accounting names are public JSON schema values; order is the row-array order. */
    static final List<String> METRICS = List.of(
            "CPU GameRenderer.render",
            "UniverseRenderer",
            "SurfaceTerrainHorizon",
            "Native terrain passes",
            "PlanetWeatherRenderer",
            "CPU Minecraft.tick",
            "CPU Window.updateDisplay swap/poll",
            "CPU Sodium glClientWaitSync",
            "Native visibility",
            "Native buffer updates",
            "Native batch submit",
            "Native transparency reorder",
            "Surface horizon planning",
            "Surface seam planning",
            "Surface seam stitching",
            "Surface mesh geometry",
            "Surface mesh packing",
            "Surface mesh upload",
            "Surface seam publish",
            "Horizon batch update",
            "Surface horizon draw",
            "Universe geometry calculation",
            "Universe preparation",
            "Universe glow",
            "Universe shells",
            "Rock preparation",
            "Rock heads",
            "Rock trails and glows",
            "Black hole physical preparation",
            "Native arena publish",
            "Horizon batch packing",
            "Horizon batch upload",
            "Native arena staging",
            "Native arena upload",
            "Native arena bookkeeping",
            "Horizon batch patch",
            "Native original upload drain",
            "Native original upload job",
            "Horizon draw routing",
            "Horizon batch shader/submit",
            "Horizon fallback submit",
            "Render thread CPU entire interval",
            "Rock range input preparation",
            "Rock repeated draw inputs",
            "Staged vertex allocation",
            "Staged vertex staging",
            "Staged vertex upload",
            "Staged vertex binding state",
            "Universe shell huge terrain call",
            "Universe shell compact terrain call",
            "Universe shell atlas terrain call",
            "Universe shell fallback vertices",
            "Universe shell neighbour vertices",
            "Universe shell flare call",
            "Universe shell supernova call",
            "Universe shell atmosphere call",
            "Universe shell buffer open",
            "Universe shell buffer submit",
            "Native coverage inventory/grid",
            "Native coverage geometry facts",
            "Native coverage changed columns/ownership",
            "Native coverage mask texture uploads",
            "Huge surface draw eligibility/inputs",
            "Huge surface backdrop begin",
            "Huge surface tile route/parameters",
            "Huge surface tile draw",
            "Huge surface backdrop close",
            "GameRenderer outer world call",
            "GameRenderer HUD call",
            "GameRenderer GUI flush",
            "GameRenderer postchain call",
            "GameRenderer light texture update",
            "GameRenderer pick",
            "GameRenderer camera setup",
            "GameRenderer cull frustum setup",
            "GameRenderer main level call",
            "GameRenderer after-level stage",
            "GameRenderer hand call");
    /**
     * There are 78 columns; the cases in `metric` must stay in the same order as `METRICS`, or
     * names map to the wrong columns.
     */
    static final int WIDTH = METRICS.size();

    private final int limit;
    private final double[] raw;
    /**
     * Row-major storage of `limit * WIDTH` cells, where a cell lives at `row * WIDTH + metric`;
     * for example, row 2, metric 5 is index 161.
     */
    private final long[] nanos;
    /**
     * Totals for the frame in progress; whatever is left when `writeJson` runs is reported as the
     * trailing partial.
     */
    private final long[] pending = new long[WIDTH];
    /**
     * Pending totals taken at the first boundary, before they were cleared.
     */
    private final long[] initialNanos = new long[WIDTH];
    private final int[] calls;
    private final int[] pendingCalls = new int[WIDTH];
    private final int[] initialCalls = new int[WIDTH];
    private int rows;
    private int incompleteBoundaries;
    /**
     * False until the first `postFrame`.
     */
    private boolean primed;

    FrameCostAccumulator(final int limit) {
        // At the upper limit of 20,000 rows, the two flat arrays hold 1,560,000 cells each;
        // `multiplyExact` throws instead of wrapping on overflow.
        if (limit < 1 || limit > 20_000) {
            throw new IllegalArgumentException("Frame cost trace capacity must be 1..20000");
        }
        this.limit = limit;
        raw = new double[limit];
        nanos = new long[Math.multiplyExact(limit, WIDTH)];
        calls = new int[Math.multiplyExact(limit, WIDTH)];
    }

    /** Maps a metric name to its column, or -1 if it is unknown or null. */
    static int metric(final String name) {
        // `case null` makes a null name return -1 instead of throwing.
        return switch (name) {
            case "CPU GameRenderer.render" -> 0;
            case "UniverseRenderer" -> 1;
            case "SurfaceTerrainHorizon" -> 2;
            case "Native terrain passes" -> 3;
            case "PlanetWeatherRenderer" -> 4;
            case "CPU Minecraft.tick" -> 5;
            case "CPU Window.updateDisplay swap/poll" -> 6;
            case "CPU Sodium glClientWaitSync" -> 7;
            case "Native visibility" -> 8;
            case "Native buffer updates" -> 9;
            case "Native batch submit" -> 10;
            case "Native transparency reorder" -> 11;
            case "Surface horizon planning" -> 12;
            case "Surface seam planning" -> 13;
            case "Surface seam stitching" -> 14;
            case "Surface mesh geometry" -> 15;
            case "Surface mesh packing" -> 16;
            case "Surface mesh upload" -> 17;
            case "Surface seam publish" -> 18;
            case "Horizon batch update" -> 19;
            case "Surface horizon draw" -> 20;
            case "Universe geometry calculation" -> 21;
            case "Universe preparation" -> 22;
            case "Universe glow" -> 23;
            case "Universe shells" -> 24;
            case "Rock preparation" -> 25;
            case "Rock heads" -> 26;
            case "Rock trails and glows" -> 27;
            case "Black hole physical preparation" -> 28;
            case "Native arena publish" -> 29;
            case "Horizon batch packing" -> 30;
            case "Horizon batch upload" -> 31;
            case "Native arena staging" -> 32;
            case "Native arena upload" -> 33;
            case "Native arena bookkeeping" -> 34;
            case "Horizon batch patch" -> 35;
            case "Native original upload drain" -> 36;
            case "Native original upload job" -> 37;
            case "Horizon draw routing" -> 38;
            case "Horizon batch shader/submit" -> 39;
            case "Horizon fallback submit" -> 40;
            case "Render thread CPU entire interval" -> 41;
            case "Rock range input preparation" -> 42;
            case "Rock repeated draw inputs" -> 43;
            case "Staged vertex allocation" -> 44;
            case "Staged vertex staging" -> 45;
            case "Staged vertex upload" -> 46;
            case "Staged vertex binding state" -> 47;
            case "Universe shell huge terrain call" -> 48;
            case "Universe shell compact terrain call" -> 49;
            case "Universe shell atlas terrain call" -> 50;
            case "Universe shell fallback vertices" -> 51;
            case "Universe shell neighbour vertices" -> 52;
            case "Universe shell flare call" -> 53;
            case "Universe shell supernova call" -> 54;
            case "Universe shell atmosphere call" -> 55;
            case "Universe shell buffer open" -> 56;
            case "Universe shell buffer submit" -> 57;
            case "Native coverage inventory/grid" -> 58;
            case "Native coverage geometry facts" -> 59;
            case "Native coverage changed columns/ownership" -> 60;
            case "Native coverage mask texture uploads" -> 61;
            case "Huge surface draw eligibility/inputs" -> 62;
            case "Huge surface backdrop begin" -> 63;
            case "Huge surface tile route/parameters" -> 64;
            case "Huge surface tile draw" -> 65;
            case "Huge surface backdrop close" -> 66;
            case "GameRenderer outer world call" -> 67;
            case "GameRenderer HUD call" -> 68;
            case "GameRenderer GUI flush" -> 69;
            case "GameRenderer postchain call" -> 70;
            case "GameRenderer light texture update" -> 71;
            case "GameRenderer pick" -> 72;
            case "GameRenderer camera setup" -> 73;
            case "GameRenderer cull frustum setup" -> 74;
            case "GameRenderer main level call" -> 75;
            case "GameRenderer after-level stage" -> 76;
            case "GameRenderer hand call" -> 77;
            case null, default -> -1;
        };
    }

    void record(final int metric, final long elapsed) {
        if (metric < 0 || metric >= WIDTH) throw new IllegalArgumentException("Unknown frame cost bucket");
        if (elapsed < 0L) throw new IllegalArgumentException("Negative frame cost duration");
        // Both totals are computed with overflow checks before either is stored, so an
        // `ArithmeticException` leaves the pending state unchanged.
        final long next = Math.addExact(pending[metric], elapsed);
        final int count = Math.incrementExact(pendingCalls[metric]);
        pending[metric] = next;
        pendingCalls[metric] = count;
    }

    /**
     * Returns true only when a row was committed.
     */
    boolean postFrame(final double rawDeltaMS, final boolean complete) {
        // The first boundary neither validates `rawDeltaMS` nor stores a row.
        if (!primed) {
            System.arraycopy(pending, 0, initialNanos, 0, WIDTH);
            System.arraycopy(pendingCalls, 0, initialCalls, 0, WIDTH);
            clear();
            primed = true;
            return false;
        }
        // An incomplete boundary discards its pending totals without validating the delta.
        if (!complete) {
            incompleteBoundaries++;
            clear();
            return false;
        }
        if (!Double.isFinite(rawDeltaMS) || rawDeltaMS < 0.0D) {
            throw new IllegalArgumentException("Invalid complete raw frame interval");
        }
        // When the trace is full, the method throws before clearing, so the pending totals stay as
        // the trailing partial.
        if (rows == limit) {
            throw new IllegalStateException("Frame cost trace exceeded its " + limit + " complete-row capacity");
        }
        raw[rows] = rawDeltaMS;
        System.arraycopy(pending, 0, nanos, rows * WIDTH, WIDTH);
        System.arraycopy(pendingCalls, 0, calls, rows * WIDTH, WIDTH);
        rows++;
        clear();
        return true;
    }

    private void clear() {
        Arrays.fill(pending, 0L);
        Arrays.fill(pendingCalls, 0);
    }

    int rows() { return rows; }
    int incompleteBoundaries() { return incompleteBoundaries; }
    /**
     * Rows beyond those committed throw; `metric` must be 0 to `WIDTH - 1`.
     */
    double raw(final int row) {
        checkRow(row);
        return raw[row];
    }

    long nanos(final int row, final int metric) {
        checkRow(row);
        return nanos[row * WIDTH + metric];
    }

    int calls(final int row, final int metric) {
        checkRow(row);
        return calls[row * WIDTH + metric];
    }

    private void checkRow(final int row) {
        if (row < 0 || row >= rows) throw new IndexOutOfBoundsException("Frame cost row " + row);
    }

    void writeJson(final JsonWriter out) throws IOException {
        out.beginObject();
        out.name("schema").value(1L);
        out.name("capacity").value(limit);
        out.name("completeRows").value(rows);
        out.name("boundary").value("previous RenderFrameEvent.Post to current Post; includes previous swap/poll and current ticks/render");
        out.name("semantics").value("inclusive nested metrics overlap and must not be added; whole Minecraft.runTick is deliberately excluded");
        out.name("rowFormat").value("[rawDeltaMS, inclusiveNanosecondsByMetric, callsByMetric]; row order matches complete raw-frame intervals");
        out.name("metrics").beginArray();
        for (final String metric : METRICS) out.value(metric);
        out.endArray();
        // Stays false if no boundary was ever seen, in which case the initial arrays are all
        // zeros.
        out.name("initialPartialDiscarded").value(primed);
        out.name("initialDiscardedNanoseconds");
        longs(out, initialNanos);
        out.name("initialDiscardedCalls");
        ints(out, initialCalls);
        out.name("explicitIncompleteBoundaries").value(incompleteBoundaries);
        out.name("trailingPartialNanoseconds");
        longs(out, pending);
        out.name("trailingPartialCalls");
        ints(out, pendingCalls);
        out.name("rows").beginArray();
        for (int row = 0; row < rows; row++) {
            // Each row is `[raw, [nanos...], [calls...]]`, with inner arrays in `METRICS` order.
            out.beginArray().value(raw[row]).beginArray();
            for (int metric = 0; metric < WIDTH; metric++) out.value(nanos[row * WIDTH + metric]);
            out.endArray().beginArray();
            for (int metric = 0; metric < WIDTH; metric++) out.value(calls[row * WIDTH + metric]);
            out.endArray().endArray();
        }
        out.endArray().endObject();
    }

    /**
     * Writes each value as an element of one JSON array.
     */
    private static void longs(final JsonWriter out, final long[] values) throws IOException {
        out.beginArray();
        for (final long value : values) out.value(value);
        out.endArray();
    }

    private static void ints(final JsonWriter out, final int[] values) throws IOException {
        out.beginArray();
        for (final int value : values) out.value(value);
        out.endArray();
    }
}
