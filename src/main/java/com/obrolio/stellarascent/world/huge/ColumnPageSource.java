/*
 * Fetches terrain columns, maps from page height to page bytes, from a backend while sharing one
 * job per column, caching finished columns and handing callers copies. Worker threads block in
 * generate, which polls a job every 50 ms. The thread that constructed the source must call pump,
 * which advances a clock, drops queued prefetch jobs whose landing or travel window has lapsed,
 * and starts queued jobs up to the parallel limit. Selection goes landing jobs first, then the
 * lowest-scored travel job, then the queue head. A job is cancelled when its last reader leaves
 * unless retained or still inside a window.
 */
package com.obrolio.stellarascent.world.huge;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;

/** Bounded asynchronous terrain column source. */
public final class ColumnPageSource implements TerrainPager.Generator, AutoCloseable {
    public record Column(long body, CubeSurface.Face face, long u, long v) {
        public static Column of(PageKey p) { return new Column(p.body(), p.face(), p.u(), p.v()); }
    }

    public interface Backend {
        CompletionStage<Map<Long, byte[]>> request(Column column);
    }

    private final int capacity, parallel;
    private final long byteLimit;
    private final Backend backend;
    private final Thread owner;
    /**
     * readers counts threads blocked in generate; landingUntil and travelUntil are pump-clock
     * deadlines where 0 means unset; a lower travelScore is preferred.
     */
    private static final class Pending { final Column column; final CompletableFuture<Map<Long, byte[]>> result; int readers; boolean retained; long landingUntil; long travelUntil; double travelScore; Pending(Column column, CompletableFuture<Map<Long, byte[]>> result) { this.column = column; this.result = result; } }
    private final ArrayDeque<Pending> queue = new ArrayDeque<>();
    private final Map<Column, Pending> pending = new HashMap<>();
    /**
     * Access order plus front eviction in finish makes this a least-recently-used cache bounded by
     * capacity entries and byteLimit bytes.
     */
    private final LinkedHashMap<Column, Map<Long, byte[]>> cache = new LinkedHashMap<>(16, .75F, true);
    private int running;
    private long pumpClock;
    private long travelReplacements;
    private long bytes;
    private boolean closed;

    public ColumnPageSource(int capacity, int parallel, long byteLimit, Backend backend) {
        if (capacity < 1 || capacity > 512 || parallel < 1 || parallel > 8 || byteLimit < 1)
            throw new IllegalArgumentException("Column source limits");
        this.capacity = capacity; this.parallel = parallel; this.byteLimit = byteLimit;
        this.backend = Objects.requireNonNull(backend); owner = Thread.currentThread();
    }

    /** Requests a column and keeps its job from being cancelled when readers leave. */
    public synchronized CompletableFuture<Map<Long, byte[]>> request(Column column) {
        // Marking the job retained keeps it through reader departures and pump expiry; the copy
        // gives each caller its own byte arrays, and a failed job stays failed.
        CompletableFuture<Map<Long, byte[]>> result = shared(column); Pending job = pending.get(column);
        if (job != null) job.retained = true;
        return result.thenApply(ColumnPageSource::copy);
    }

    public synchronized CompletableFuture<Map<Long, byte[]>> requestIfPresent(Column column) {
        // Null means closed, or the column is neither cached nor already queued or running, so
        // nothing new is started.
        return closed || (!cache.containsKey(column) && !pending.containsKey(column)) ? null : request(column);
    }

    /** Queues a column only while fewer than twice the parallel limit are pending. */
    public synchronized boolean prefetch(Column column) {
        // Already cached or pending columns return false too; for example parallel 4 with capacity
        // 512 allows up to 8 pending jobs.
        if (closed || pending.size() >= Math.min(capacity, parallel * 2)
                || cache.containsKey(column) || pending.containsKey(column)) return false;
        shared(column);
        return true;
    }

    /** Queues a travel column; when the queue is full, replaces a worse-scored idle travel job. */
    public synchronized void prefetchTravel(Column column, double score) {
        if (closed || cache.containsKey(column)) return;
        // Eviction is tried only for a column not already pending; if no worse job can be removed,
        // the travel request is dropped silently.
        if (pending.size() >= Math.min(capacity, 12) && !pending.containsKey(column) && !makeTravelRoom(score)) return;
        shared(column); Pending job = pending.get(column);
        if (job != null) {
            // A travel job stays eligible for 40 pump ticks, and a repeat call refreshes both the
            // window and the score.
            job.travelUntil = pumpClock + 40;
            job.travelScore = score;
        }
    }

    private boolean makeTravelRoom(double score) {
        if (!Double.isFinite(score)) return false;
        Pending worst = null;
        for (Pending job : queue) {
            // Only queued, unread, unretained travel jobs outside a landing window and scored
            // worse than the newcomer can be replaced; running jobs are not in the queue.
            if (job.readers != 0 || job.retained || job.travelUntil <= 0 || job.landingUntil > 0 && job.landingUntil >= pumpClock
                    || !Double.isFinite(job.travelScore) || job.travelScore <= score) continue;
            // The highest score wins, and ties go to the later job, e.g. queued scores 3, 7, 7
            // against a newcomer of 5 remove the second 7.
            if (worst == null || job.travelScore >= worst.travelScore) worst = job;
        }
        if (worst == null) return false;
        queue.remove(worst); pending.remove(worst.column, worst); worst.result.cancel(false);
        travelReplacements++; return true;
    }

    /** Bounded landing warmup; never evicts other queued work. */
    public synchronized void prefetchLanding(Column column) {
        // Landing work is capped at 32 pending jobs, or capacity if lower.
        if (closed || cache.containsKey(column)
                || pending.size() >= Math.min(capacity, 32) && !pending.containsKey(column)) return;
        shared(column); Pending job = pending.get(column);
        // A landing job stays in the first lane for 10 pump ticks.
        if (job != null) job.landingUntil = pumpClock + 10;
    }

    public synchronized byte[] cached(PageKey key) {
        Map<Long, byte[]> column = cache.get(Column.of(key));
        byte[] page = column == null ? null : column.get(key.height());
        return page == null ? null : page.clone();
    }

    private synchronized CompletableFuture<Map<Long, byte[]>> shared(Column column) {
        // Checks run in order: closed, cached, already pending, queue full; only the last case
        // creates a job, appended to the queue tail.
        if (closed) return CompletableFuture.failedFuture(new CancellationException("Terrain source closed"));
        Map<Long, byte[]> saved = cache.get(column); if (saved != null) return CompletableFuture.completedFuture(saved);
        Pending old = pending.get(column); if (old != null) return old.result;
        if (pending.size() >= capacity) return CompletableFuture.failedFuture(new RejectedExecutionException("Vanilla terrain queue full"));
        Pending next = new Pending(column, new CompletableFuture<>()); pending.put(column, next); queue.add(next); return next.result;
    }

    @Override public byte[] generate(PageKey key, BooleanSupplier cancelled) throws Exception {
        // Blocking here on the owner thread would stall pump, which is what starts jobs.
        if (Thread.currentThread() == owner) throw new IllegalStateException("Never block the server on a terrain page");
        Column address = Column.of(key); CompletableFuture<Map<Long, byte[]>> future; Pending job;
        // Moving the job to the queue front lets pump take it ahead of other untagged work once no
        // landing or travel job qualifies.
        synchronized (this) { future = shared(address); job = pending.get(address); if (job != null) { job.readers++; if (queue.remove(job)) queue.addFirst(job); } }
        // On exit the last reader cancels the job only if it is unretained, outside both windows
        // and still queued; a job already running is left to finish.
        try {
            while (true) {
                // Cancellation is polled between 50 ms waits, so an obsolete read ends within
                // about one wait.
                if (cancelled.getAsBoolean()) throw new CancellationException("Obsolete terrain interest");
                try { Map<Long,byte[]> column = future.get(50, TimeUnit.MILLISECONDS); byte[] page = column.get(key.height());
                    // A column without the requested height fails the read rather than returning
                    // null.
                    if (page == null) throw new IllegalArgumentException("Page outside vanilla source crust: " + key); return page.clone(); } catch (TimeoutException ignored) {}
                catch (ExecutionException error) { if (error.getCause() instanceof RejectedExecutionException)
                    throw new CancellationException("Terrain source busy; retry current interest"); throw error; }
            }
        } finally { synchronized (this) { if (job != null && --job.readers == 0 && !job.retained
                    && (job.landingUntil == 0 || job.landingUntil < pumpClock)
                    && (job.travelUntil == 0 || job.travelUntil < pumpClock) && queue.remove(job))
                { pending.remove(address, job); job.result.cancel(false); } } }
    }

    public void pump() {
        if (Thread.currentThread() != owner) throw new IllegalStateException("Column requests require server thread");
        synchronized (this) { pumpClock++; var it = queue.iterator(); while (it.hasNext()) { Pending job = it.next();
                // Untagged jobs are skipped, so only prefetch work whose windows have both lapsed
                // is dropped, e.g. travelUntil 140 is dropped at clock 141 when nothing holds it.
                if ((job.landingUntil <= 0 && job.travelUntil <= 0)
                        || job.landingUntil >= pumpClock || job.travelUntil >= pumpClock || job.readers != 0 || job.retained) continue;
                it.remove(); pending.remove(job.column, job); job.result.cancel(false); } }
        while (true) {
            Pending selected; synchronized (this) { if (closed || running >= parallel) return;
                Pending next = queue.stream().filter(job -> job.landingUntil >= pumpClock).findFirst().orElse(null);
                if (next == null) next = queue.stream().filter(job -> job.travelUntil >= pumpClock)
                        .min(Comparator.comparingDouble(job -> job.travelScore)).orElse(queue.peek());
                if (next == null) return; queue.remove(next); running++; selected = next; }
            // The backend runs outside the lock and may complete on another thread; a synchronous
            // throw still fails the job through finish, and fatal VM errors are rethrown
            // afterwards.
            try { backend.request(selected.column).whenComplete((pages, error) -> finish(selected, pages, error)); }
            catch (Throwable e) { finish(selected, null, e); if (e instanceof VirtualMachineError fatal) throw fatal; }
        }
    }

    private void finish(Pending job, Map<Long, byte[]> pages, Throwable error) {
        // copy validates the snapshot, so a malformed backend result becomes the job's error.
        Map<Long, byte[]> frozen = null; if (error == null) { try { frozen = copy(pages); } catch (RuntimeException e) { error = e; } }
        // After close every finishing job reports cancellation, though running is still
        // decremented.
        synchronized (this) { running--; pending.remove(job.column, job); if (closed) error = new CancellationException("Terrain source closed");
            // Least-recently-used columns are evicted until the new one fits; a column larger than
            // byteLimit empties the cache and is not stored, but its future still completes with
            // it.
            if (error == null) { long size = size(frozen); while (!cache.isEmpty() && (bytes + size > byteLimit || cache.size() >= capacity)) { Iterator<Map.Entry<Column, Map<Long, byte[]>>> first = cache.entrySet().iterator(); bytes -= size(first.next().getValue()); first.remove(); }
                if (size <= byteLimit) { cache.put(job.column, frozen); bytes += size; } } }
        // Completing after leaving the monitor lets dependent stages run without holding this
        // source's lock.
        if (error != null) job.result.completeExceptionally(error); else job.result.complete(frozen);
    }

    private static Map<Long, byte[]> copy(Map<Long, byte[]> pages) {
        // Accepts 1 to 128 pages, none null and each at most 2 MiB, and clones every array.
        if (pages == null || pages.isEmpty() || pages.size() > 128) throw new IllegalArgumentException("Invalid vanilla column snapshot");
        HashMap<Long, byte[]> result = new HashMap<>();
        pages.forEach((height, data) -> { if (height == null || data == null || data.length > 2048 * 1024) throw new IllegalArgumentException("Invalid section snapshot"); result.put(height, data.clone()); });
        return Collections.unmodifiableMap(result);
    }
    private static long size(Map<Long, byte[]> pages) { return pages.values().stream().mapToLong(p -> p.length).sum(); }
    public synchronized int pending() { return pending.size(); }
    public synchronized int running() { return running; }
    public synchronized long cachedBytes() { return bytes; }

    synchronized String validationStatus(Column column) {
        // Works only when the system property stellarascent.hugeClientValidation is true.
        if (!Boolean.getBoolean("stellarascent.hugeClientValidation")) throw new IllegalStateException("Fixture only");
        Pending selected = pending.get(column);
        ArrayList<Pending> ordered = new ArrayList<>(queue);
        // Orders the queue like pump does: lane 0 landing, lane 1 travel by ascending score, lane
        // 2 everything else.
        ordered.sort(Comparator.comparingInt((Pending job) -> validationLane(job, pumpClock))
                .thenComparingDouble(job -> validationLane(job, pumpClock) == 1 ? job.travelScore : 0D));
        int rank = selected == null ? -1 : ordered.indexOf(selected);
        // A pending job missing from the queue is reported as running.
        String state = cache.containsKey(column) ? "cached" : selected == null ? "absent" : rank >= 0 ? "queued" : "running";
        ArrayList<String> first = new ArrayList<>(Math.min(12, ordered.size()));
        for (int i = 0; i < Math.min(12, ordered.size()); i++) first.add(validationJob(ordered.get(i), pumpClock));
        return "state=" + state + ",rank=" + (rank < 0 ? "none" : rank + 1) + ",clock=" + pumpClock
                + (selected == null ? "" : "," + validationJob(selected, pumpClock)) + ",queued=" + queue.size()
                + ",running=" + running + ",travelReplacements=" + travelReplacements + ",first12=" + first;
    }

    private static int validationLane(Pending job, long clock) {
        return job.landingUntil >= clock ? 0 : job.travelUntil >= clock ? 1 : 2;
    }

    private static String validationJob(Pending job, long clock) {
        Column c = job.column;
        return c.body() + "/" + c.face() + ":" + c.u() + "," + c.v() + "{lane=" + validationLane(job, clock)
                + ",score=" + job.travelScore + ",readers=" + job.readers + ",retained=" + job.retained
                + ",travel=" + (job.travelUntil == 0 ? "off" : job.travelUntil - clock)
                + ",landing=" + (job.landingUntil == 0 ? "off" : job.landingUntil - clock) + "}";
    }

    @Override public synchronized void close() {
        // All pending futures fail with cancellation and the cache is emptied; running jobs later
        // complete through finish without changing those futures.
        closed = true; CancellationException cancelled = new CancellationException("Terrain source closed");
        for (Pending p : pending.values()) p.result.completeExceptionally(cancelled); pending.clear(); queue.clear(); cache.clear(); bytes = 0;
    }
}
