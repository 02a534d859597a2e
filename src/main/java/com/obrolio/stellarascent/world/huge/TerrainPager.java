/*
 * Keeps a bounded set of terrain pages in memory on one owning thread. Each page is loaded on
 * executor workers from Storage or, when nothing is stored, from the Generator, and is then
 * installed into the Scene. The caller states the wanted pages through interest and calls pump
 * each frame. pump drains worker results, captures scene edits into slot data, writes dirty data
 * back, publishes ready pages within a time and operation budget, evicts unwanted pages and starts
 * reads. Closing is beginClose followed by pumps until stats reports closed.
 */
package com.obrolio.stellarascent.world.huge;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

public final class TerrainPager {
    public record Limits(int pages, int wanted, int jobs, int bytesPerPage, long residentBytes) {
        public Limits {
            // residentBytes must hold one full page per job, so reads in flight always fit the
            // payload check in scheduleReads.
            if (!(pages >= 1 && pages <= 32_768 && wanted >= pages && wanted <= 65_536
                    && jobs >= 1 && jobs <= 16 && jobs <= pages
                    && bytesPerPage >= 1 && bytesPerPage <= 1 << 21
                    && residentBytes >= (long) bytesPerPage * jobs)) throw new IllegalArgumentException("Invalid terrain limits");
        }
        /**
         * With these values a full page is 262,144 bytes, so the 64 MiB payload budget fills at
         * 256 full-size pages, well before the 512-page count.
         */
        public static Limits defaults() { return new Limits(512, 2_048, 3, 64 * 64 * 64, 64L << 20); }
    }

    @FunctionalInterface
    public interface Generator {
        /**
         * Runs on a worker thread; cancelled turns true once the pager closes, reloads, or the key
         * stops being wanted, so long generation can stop early.
         */
        byte[] generate(PageKey key, BooleanSupplier cancelled) throws Exception;
    }

    public interface Storage {
        Optional<byte[]> read(PageKey key) throws Exception;
        void write(PageKey key, byte[] bytes) throws Exception;
    }

    /**
     * revision and publicationChanged are how the pager detects edits made inside the scene; with
     * the defaults nothing is ever seen as edited, and snapshot is only called once an edit is
     * detected.
     */
    public interface Scene {
        boolean install(PageKey key, byte[] bytes);
        void remove(PageKey key);
        default long revision(PageKey key) {
            return 0;
        }
        default boolean publicationChanged(PageKey key) {
            return false;
        }
        default void publicationCaptured(PageKey key) {
        }
        default byte[] snapshot(PageKey key) throws Exception {
            throw new UnsupportedOperationException("No native snapshots");
        }
    }

    public record Stats(int resident, int ready, int running, int queued,
                        long payloadBytes, boolean closing, boolean closed) {
    }

    private enum State {READING, READY, RESIDENT, FAILED}

    /**
     * revision counts edits to data and savedRevision is the revision last written to storage, so
     * a slot is dirty until a write of its latest revision completes; sceneRevision is the scene's
     * revision when data was last captured.
     */
    private static final class Slot {
        final PageKey key;
        final long incarnation;
        State state = State.READING;
        byte[] data;
        long revision;
        long savedRevision;
        long sceneRevision;
        long access;
        boolean writing;
        Throwable failure;

        /**
         * incarnation is the clock value at creation, and clock is pre-incremented, so a reloaded
         * page gets a new, nonzero incarnation.
         */
        Slot(PageKey key, long access) { this.key = key; this.incarnation = access; this.access = access; }
        boolean dirty() { return revision != savedRevision; }
    }

    /**
     * A worker result handed back to the owner thread; write tells a storage write apart from a
     * read, and savedRevision is only meaningful for writes.
     */
    private record Completed(Slot slot, byte[] data, long savedRevision, Throwable failure, boolean write) {
    }

    private static final class PumpBudget {
        final long start = System.nanoTime();
        final long nanos;
        int remaining;
        /**
         * The operation count is raised to at least one, so pump(0, n) still allows one scene
         * mutation such as an eviction.
         */
        PumpBudget(int operations, long nanos) { remaining = Math.max(1, operations); this.nanos = nanos; }
        boolean hasTime() { return System.nanoTime() - start < nanos; }
        boolean canMutate() { return remaining > 0 && hasTime(); }
        void spent() { remaining--; }
    }

    private final Thread owner = Thread.currentThread();
    private final Limits limits;
    private final Generator generator;
    private final Storage storage;
    private final Scene scene;
    private final Executor executor;
    private final ExecutorService ownedExecutor;
    /**
     * Insertion-ordered, so evictUnused considers the earliest created slots first.
     */
    private final LinkedHashMap<PageKey, Slot> slots = new LinkedHashMap<>();
    /**
     * May hold forgotten or non-resident slots; captureEdits discards them as it reaches them, and
     * pump prunes the whole deque once it exceeds twice the page limit.
     */
    private final ArrayDeque<Slot> snapshotRotation = new ArrayDeque<>();
    private final Set<Slot> dirtySlots = new LinkedHashSet<>();
    /**
     * The only structure written by workers; everything else is touched on the owner thread alone.
     */
    private final ConcurrentLinkedQueue<Completed> completed = new ConcurrentLinkedQueue<>();
    /**
     * Lower priority value ranks first, then nearer distance; the key fields break ties, so
     * distinct pages with equal rank are not merged by the TreeSets.
     */
    private static final Comparator<LocalPageWindow.Interest> ORDER = Comparator
            .comparingInt(LocalPageWindow.Interest::priority)
            .thenComparingLong(LocalPageWindow.Interest::distanceSquared)
            .thenComparingLong(i -> i.key().body()).thenComparing(i -> i.key().face())
            .thenComparingLong(i -> i.key().u()).thenComparingLong(i -> i.key().v())
            .thenComparingLong(i -> i.key().height());

    /**
     * Volatile and replaced as a whole immutable map, because worker threads read it in the
     * cancellation check.
     */
    private volatile Map<PageKey, LocalPageWindow.Interest> desired = Map.of();
    // candidate sets only; current desired entry and slot state are revalidated before work
    private final NavigableSet<LocalPageWindow.Interest> pendingReads = new TreeSet<>(ORDER);
    private final NavigableSet<LocalPageWindow.Interest> readyPublications = new TreeSet<>(ORDER);
    private volatile boolean closing;
    /**
     * Bumped by reloadUnpublished; a read whose captured epoch differs treats itself as cancelled.
     */
    private volatile long readEpoch;
    private boolean closed;
    /**
     * running counts all outstanding worker jobs, and reads counts the read jobs among them; both
     * drop only when the owner drains a completion.
     */
    private int running;
    private int reads;
    private long bytes;
    private long clock;

    public TerrainPager(Limits limits, Generator generator, Storage storage, Scene scene, Executor executor) {
        this(limits, generator, storage, scene, executor, null);
    }

    private TerrainPager(Limits limits, Generator generator, Storage storage, Scene scene,
                         Executor executor, ExecutorService owned) {
        this.limits = Objects.requireNonNull(limits);
        this.generator = Objects.requireNonNull(generator);
        this.storage = Objects.requireNonNull(storage);
        this.scene = Objects.requireNonNull(scene);
        this.executor = Objects.requireNonNull(executor);
        this.ownedExecutor = owned;
    }

    public static TerrainPager create(Limits limits, Generator generator, TerrainPageStore store, Scene scene) {
        // Pool threads are capped at four while the queue holds jobs entries, so the pager's own
        // running limit keeps submissions within threads plus queue.
        int threads = Math.min(4, limits.jobs());
        // fixed workers, bounded queue; excessive submissions are rejected rather than queued
        var workers = new ThreadPoolExecutor(threads, threads, 10, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(limits.jobs()), r -> {
            Thread t = new Thread(r, "Stellar huge terrain");
            t.setDaemon(true); t.setPriority(Thread.NORM_PRIORITY - 1); return t;
        });
        // Idle workers exit after ten seconds, and the daemon flag stops them from keeping the JVM
        // alive.
        workers.allowCoreThreadTimeOut(true);
        return new TerrainPager(limits, generator, new Storage() {
            @Override public Optional<byte[]> read(PageKey key) throws IOException { return store.read(key); }
            @Override public void write(PageKey key, byte[] bytes) throws IOException { store.write(key, bytes); }
        }, scene, workers, workers);
    }

    public void interest(Collection<LocalPageWindow.Interest> interests) {
        checkOwner();
        if (closing) throw new IllegalStateException("Terrain pager closing");
        if (interests.size() > limits.wanted()) throw new IllegalArgumentException("Too many requested terrain pages");
        // frame guards avoid allocating an identical replacement set
        if (interests.isEmpty() && desired.isEmpty()) return;
        var unique = new HashMap<PageKey, LocalPageWindow.Interest>();
        // Duplicate keys keep the better-ranked interest.
        for (var i : interests) unique.merge(i.key(), i,
                (left, right) -> ORDER.compare(left, right) <= 0 ? left : right);
        if (unique.equals(desired)) return;
        var previous = desired;
        desired = Map.copyOf(unique);
        // A changed priority or distance is a different TreeSet element, so the old entries are
        // removed before the new ones are added.
        for (var request : previous.values()) if (!request.equals(desired.get(request.key()))) {
            pendingReads.remove(request); readyPublications.remove(request);
        }
        for (var request : desired.values()) {
            if (request.equals(previous.get(request.key()))) continue;
            var slot = slots.get(request.key());
            // A missing slot needs a read; a READING slot is left alone, since its completion will
            // queue the publication.
            if (slot == null) pendingReads.add(request);
            else {
                slot.access = ++clock;
                if (slot.state == State.READY) readyPublications.add(request);
            }
        }
    }

    public void pump(int maxPublications, long budgetNanos) {
        checkOwner();
        if (closed) return;
        if (maxPublications < 0 || budgetNanos < 1) throw new IllegalArgumentException("Invalid publication budget");
        var budget = new PumpBudget(maxPublications, budgetNanos);
        int publications = 0;
        Completed done;
        // queue poll is the happens-before edge that makes worker-owned slot data visible
        while ((done = completed.poll()) != null) {
            running--;
            var slot = done.slot;
            if (done.write) {
                slot.writing = false;
                if (done.failure == null) { slot.savedRevision = done.savedRevision;
                    if (!slot.dirty()) dirtySlots.remove(slot); }
                else slot.failure = done.failure;
            } else {
                reads--;
                if (slots.get(slot.key) != slot) continue; // slot was forgotten or replaced meanwhile
                // A cancelled read is forgotten, and unindex puts the key back on pendingReads if
                // it is still wanted; any other failure parks the slot as FAILED until retry.
                if (!desired.containsKey(slot.key) || closing) forget(slot);
                else if (done.failure instanceof CancellationException) forget(slot);
                else if (done.failure != null) { slot.state = State.FAILED; slot.failure = done.failure; }
                else { slot.data = done.data; bytes += done.data.length; slot.state = State.READY;
                    // the current desired entry carries the current priority
                    readyPublications.add(desired.get(slot.key)); }
            }
            // Completions left in the queue are handled on a later pump.
            if (!budget.hasTime()) return;
        }
        // At most one capture runs before publishing, so edits keep being saved while publications
        // use the remaining budget; the rest are captured afterwards.
        captureEdits(budget, 1);
        submitWrites(budget);
        // Reads start early so workers are busy during the publication phase.
        if (!closing) scheduleReads(budget);

        while (publications < maxPublications && budget.canMutate() && !readyPublications.isEmpty()) {
            var interest = readyPublications.first();
            var slot = slots.get(interest.key());
            // Entries whose slot was evicted or already published are dropped without spending
            // budget.
            if (slot == null || slot.state != State.READY) { readyPublications.remove(interest); continue; }
            budget.spent();
            try {
                if (!scene.install(slot.key, slot.data.clone())) break; // scene refused; retry on a later pump
            } catch (RuntimeException error) {
                // An install that throws parks the slot as FAILED instead of retrying it every
                // pump.
                readyPublications.remove(interest); slot.state = State.FAILED; slot.failure = error; continue;
            }
            readyPublications.remove(interest);
            // The scene revision right after install is the baseline against which captureEdits
            // detects later edits.
            slot.state = State.RESIDENT; slot.sceneRevision = scene.revision(slot.key);
            slot.access = ++clock; publications++;
            snapshotRotation.addLast(slot);
            if (snapshotRotation.size() > limits.pages() * 2)
                snapshotRotation.removeIf(s -> slots.get(s.key) != s);
        }
        captureEdits(budget, Integer.MAX_VALUE);
        submitWrites(budget);

        // While closing, both limits are zero, so every slot that is safe to remove is evicted.
        evictUnused(closing ? 0 : limits.pages(), closing ? 0 : limits.residentBytes(), budget);
        if (closing) {
            // closed is set only after every outstanding job has reported back and every slot is
            // gone; only an executor made by create is shut down.
            if (running == 0 && slots.isEmpty()) {
                closed = true;
                if (ownedExecutor != null) ownedExecutor.shutdown();
            }
            return;
        }
        // A second pass uses room freed by eviction.
        scheduleReads(budget);
    }

    private void submitWrites(PumpBudget budget) {
        int writeLimit = limits.jobs();
        // Keeps one job free for an urgent read: with jobs 3, no read running and a priority 0
        // request at the head of pendingReads, writes may use at most two jobs.
        if (!closing && limits.jobs() > 1 && reads == 0 && !pendingReads.isEmpty()
                && pendingReads.first().priority() == 0) writeLimit--;
        for (var slot : dirtySlots) {
            if (running >= writeLimit || !budget.hasTime()) break;
            // A slot with a recorded failure is not written again until retry clears it.
            if (slot.dirty() && !slot.writing && slot.failure == null) submitWrite(slot);
        }
    }

    private void scheduleReads(PumpBudget budget) {
        while (running < limits.jobs() && budget.hasTime() && !pendingReads.isEmpty()) {
            var request = pendingReads.first();
            makeRoom(request, budget);
            // Each running read and this one are counted as a full page, since their size is
            // unknown: with defaults, 60 MiB loaded and two reads give 60 MiB plus 3 × 256 KiB,
            // which fits in 64 MiB.
            if (slots.size() >= limits.pages() || bytes + (long) (reads + 1)
                    * limits.bytesPerPage() > limits.residentBytes()) break;
            pendingReads.remove(request);
            var slot = new Slot(request.key(), ++clock);
            slots.put(slot.key, slot);
            submitRead(slot);
        }
    }

    /**
     * Scans up to 128 rotation entries per call; resident slots go back to the tail, so successive
     * pumps cover every resident slot.
     */
    private void captureEdits(PumpBudget budget, int maximum) {
        // rotating scan detects scene edits without per-edit callbacks
        int scanned = Math.min(snapshotRotation.size(), 128), captured = 0;
        while (scanned-- > 0 && captured < maximum && budget.canMutate()) {
            var slot = snapshotRotation.removeFirst();
            if (slots.get(slot.key) != slot || slot.state != State.RESIDENT) continue;
            snapshotRotation.addLast(slot);
            if (slot.failure != null || (scene.revision(slot.key) == slot.sceneRevision
                    && !scene.publicationChanged(slot.key))) continue;
            try {
                budget.spent();
                captured++;
                // The revision is read before the snapshot, so an edit landing while the snapshot
                // is taken leaves a mismatch and is captured again on a later scan.
                long nativeRevision = scene.revision(slot.key);
                replaceSnapshot(slot, scene.snapshot(slot.key));
                slot.sceneRevision = nativeRevision;
                scene.publicationCaptured(slot.key);
            } catch (Exception error) {
                // The failure blocks further capture, writes and eviction of this slot until
                // retry.
                slot.failure = error;
            }
        }
    }

    public boolean resident(PageKey key) {
        checkOwner(); Slot s = slots.get(key); return s != null && s.state == State.RESIDENT;
    }

    public Set<PageKey> residentKeys() {
        checkOwner();
        var result = new LinkedHashSet<PageKey>();
        for (var slot : slots.values()) if (slot.state == State.RESIDENT) result.add(slot.key);
        return Collections.unmodifiableSet(result);
    }

    public long incarnation(PageKey key) {
        // Returns 0 for pages that are not resident.
        checkOwner(); Slot s = slots.get(key); return s != null && s.state == State.RESIDENT ? s.incarnation : 0L;
    }

    public Optional<byte[]> page(PageKey key) {
        // Also returns data for READY and FAILED slots that hold it; the caller gets a copy.
        checkOwner(); Slot s = slots.get(key); return s == null || s.data == null ? Optional.empty() : Optional.of(s.data.clone());
    }

    public Optional<Throwable> failure(PageKey key) {
        checkOwner(); var s = slots.get(key); return s == null ? Optional.empty() : Optional.ofNullable(s.failure);
    }

    /**
     * True only if no slot has a failure, an unsaved revision, a write in flight, or a scene edit
     * not yet captured.
     */
    public boolean durable() {
        checkOwner();
        for (var s : slots.values())
            if (s.failure != null || s.dirty() || s.writing || (s.state == State.RESIDENT
                    && (scene.revision(s.key) != s.sceneRevision
                    || scene.publicationChanged(s.key)))) return false;
        return true;
    }

    /**
     * Lists at most four blocking slots, for diagnostics.
     */
    String durabilityStatus() {
        checkOwner();
        var blocked = new ArrayList<String>();
        for (var s : slots.values()) {
            if (s.failure != null) {
                blocked.add(s.key + " failed: " + s.failure);
            } else if (s.dirty() || s.writing || (s.state == State.RESIDENT
                    && (scene.revision(s.key) != s.sceneRevision
                    || scene.publicationChanged(s.key)))) {
                blocked.add(s.key + " rev=" + s.revision + " saved=" + s.savedRevision
                        + " writing=" + s.writing + " scene=" + s.sceneRevision
                        + "/" + scene.revision(s.key));
            }
            if (blocked.size() >= 4) break;
        }
        return blocked.toString();
    }

    public void reloadUnpublished() {
        checkOwner();
        if (closing) throw new IllegalStateException("Terrain pager closing");
        for (var s : slots.values()) {
            // Only slots that are READING, READY or FAILED with saved data may be dropped.
            if (s.state == State.RESIDENT || s.dirty() || s.writing)
                throw new IllegalStateException("Cannot invalidate live terrain");
        }
        // Reads still in flight see the new epoch and cancel; their completions find no matching
        // slot and are skipped, though reads and running stay counted until drained.
        ++readEpoch; slots.clear(); snapshotRotation.clear(); bytes = 0; readyPublications.clear();
        pendingReads.clear(); pendingReads.addAll(desired.values());
    }

    // copies resident pages from a durable previous pager; the rest page in normally
    public int reloadUnpublishedFrom(TerrainPager previous, Collection<PageKey> required) {
        checkOwner(); previous.checkOwner();
        // The previous pager must have nothing unsaved, so copying its resident data loses no
        // edits.
        if (previous == this || required.size() > limits.pages() || !previous.durable())
            throw new IllegalStateException("Invalid terrain checkpoint handover");
        reloadUnpublished();
        int reused = 0;
        for (var key : required) {
            var old = previous.slots.get(key);
            if (!desired.containsKey(key) || slots.containsKey(key)
                    || old == null || old.state != State.RESIDENT) continue;
            // Throws if the old page exceeds this pager's bytesPerPage.
            validate(old.data);
            // Stops at the first page that does not fit; keys not reused stay on pendingReads and
            // load normally.
            if (slots.size() >= limits.pages() || bytes + old.data.length
                    + (long) reads * limits.bytesPerPage() > limits.residentBytes()) break;
            var slot = new Slot(key, ++clock);
            // Reused pages start as READY, so they reach the scene through the normal publication
            // loop.
            slot.data = old.data.clone(); slot.state = State.READY; slots.put(key, slot);
            bytes += slot.data.length;
            pendingReads.remove(desired.get(key));
            readyPublications.add(desired.get(key));
            reused++;
        }
        return reused;
    }

    public void retry(PageKey key) {
        checkOwner(); var s = slots.get(key);
        // A slot with a write in flight is left as it is, since its completion will overwrite
        // failure.
        if (s == null || s.writing) return;
        if (s.state == State.FAILED) {
            // A FAILED slot is dropped and, if still wanted, queued for a fresh read; any other
            // slot only has its failure cleared, so writes and eviction resume.
            if (s.data != null) bytes -= s.data.length;
            forget(s);
        }
        else s.failure = null;
    }

    public void edit(PageKey key, byte[] snapshot) {
        checkOwner(); if (closing) throw new IllegalStateException("Terrain pager closing");
        var s = slots.get(key);
        if (s == null || s.state != State.RESIDENT) throw new IllegalStateException("Edit requires a resident page");
        replaceSnapshot(s, snapshot);
        // Recording the scene revision here stops captureEdits from snapshotting the same edit
        // again.
        s.sceneRevision = scene.revision(key);
        scene.publicationCaptured(key);
    }

    private void replaceSnapshot(Slot s, byte[] snapshot) {
        validate(snapshot);
        long next = bytes - s.data.length + snapshot.length;
        // Throws before changing anything; with defaults, 63.5 MiB loaded plus two running reads
        // at 256 KiB each fits exactly, and any growth is rejected.
        if (next + (long) reads * limits.bytesPerPage() > limits.residentBytes())
            throw new IllegalStateException("Terrain edit exceeds payload budget; keep native section pinned");
        // The new array replaces data instead of being written into, so a write already running on
        // the old array is unaffected.
        s.data = snapshot.clone(); s.revision++; s.access = ++clock; bytes = next;
        dirtySlots.add(s);
    }

    /**
     * Clearing desired makes every page unwanted, so later pumps evict them as they become safe to
     * remove.
     */
    public void beginClose() { checkOwner(); closing = true; desired = Map.of(); pendingReads.clear(); readyPublications.clear(); }

    public Stats stats() {
        checkOwner(); int resident = 0, ready = 0, queued = 0;
        for (var s : slots.values()) {
            if (s.state == State.RESIDENT) resident++;
            if (s.state == State.READY) ready++;
        }
        // queued counts requests waiting for a read, not running jobs.
        queued = pendingReads.size();
        return new Stats(resident, ready, running, queued, bytes, closing, closed);
    }

    private void submitRead(Slot slot) {
        // Counters rise before submission, and every path, including rejection, adds a completion
        // that lowers them again.
        running++; reads++;
        long epoch = readEpoch;
        try {
            executor.execute(() -> {
                byte[] data = null; Throwable error = null;
                try {
                    // Evaluated on the worker thread, so it reads only volatile fields and the
                    // immutable desired map.
                    BooleanSupplier cancelled = () -> closing || readEpoch != epoch
                            || !desired.containsKey(slot.key)
                            || Thread.currentThread().isInterrupted();
                    if (cancelled.getAsBoolean()) throw new CancellationException();
                    Optional<byte[]> saved = storage.read(slot.key);
                    data = saved.isPresent() ? saved.get() : generator.generate(slot.key, cancelled);
                    validate(data);
                    // The copy detaches the page from any array kept by storage or the generator.
                    data = data.clone();
                } catch (Throwable failure) { error = failure; }
                completed.add(new Completed(slot, data, 0, error, false));
                // Fatal errors are rethrown only after the completion is queued, so the owner's
                // counters still balance.
                if (error instanceof VirtualMachineError fatal) throw fatal;
            });
        } catch (RejectedExecutionException saturated) {
            // a rejected submission still completes so the running and read counts stay balanced
            completed.add(new Completed(slot, null, 0, saturated, false));
        }
    }

    private void submitWrite(Slot slot) {
        running++; slot.writing = true;
        // The revision is captured with the array so that edits made while the write runs keep the
        // slot dirty afterwards.
        long revision = slot.revision; byte[] snapshot = slot.data;
        try {
            executor.execute(() -> {
                Throwable error = null;
                try { storage.write(slot.key, snapshot.clone()); }
                catch (Throwable failure) { error = failure; }
                completed.add(new Completed(slot, null, revision, error, true));
                if (error instanceof VirtualMachineError fatal) throw fatal;
            });
        } catch (RejectedExecutionException saturated) {
            completed.add(new Completed(slot, null, revision, saturated, true));
        }
    }

    private void evictUnused(int count, long payloadBudget, PumpBudget budget) {
        // count and payloadBudget are targets; eviction stops as soon as both are met or time runs
        // out.
        if (slots.size() <= count && bytes <= payloadBudget) return;
        var iterator = slots.values().iterator();
        while (iterator.hasNext() && budget.hasTime()
                && (slots.size() > count || bytes > payloadBudget)) {
            var s = iterator.next();
            // Only unwanted pages are evicted here; removing a resident page from the scene uses
            // up one mutation of the budget.
            if (desired.containsKey(s.key) || !safeToRemove(s)) continue;
            if (s.state == State.RESIDENT) {
                if (!budget.canMutate()) continue;
                budget.spent();
                scene.remove(s.key);
            }
            if (s.data != null) bytes -= s.data.length;
            iterator.remove();
            unindex(s);
        }
    }

    private void makeRoom(LocalPageWindow.Interest request, PumpBudget budget) {
        // Leaves space for every running read plus the new one at full page size.
        long available = limits.residentBytes()
                - (long) (reads + 1) * limits.bytesPerPage();
        // Unwanted pages go first, aiming one page below the limit to make space for the request.
        evictUnused(limits.pages() - 1, available, budget);
        if (slots.size() < limits.pages() && bytes <= available) return;
        // evict the worst-ranked desired page ranking below the request; priority 0 is never evicted
        while (budget.hasTime() && (slots.size() >= limits.pages()
                || bytes > available)) {
            Slot victim = null; int worstPriority = -1; long worstDistance = -1;
            for (var slot : slots.values()) {
                var interest = desired.get(slot.key);
                if (interest == null || interest.priority() == 0) continue;
                if (!safeToRemove(slot)) continue;
                // Only pages ranked below the request may go: for a request of priority 1 at
                // distance 100, a priority 2 page or a priority 1 page at 400 qualifies, a
                // priority 1 page at 50 does not.
                if (interest.priority() < request.priority()
                        || interest.priority() == request.priority()
                        && interest.distanceSquared() <= request.distanceSquared()) continue;
                if (slot.state == State.RESIDENT && !budget.canMutate()) continue;
                // The victim is the highest priority value, then the farthest page.
                if (interest.priority() > worstPriority || interest.priority()
                        == worstPriority && interest.distanceSquared() > worstDistance) {
                    victim = slot; worstPriority = interest.priority();
                    worstDistance = interest.distanceSquared();
                }
            }
            if (victim == null || !budget.hasTime()) break;
            if (victim.state == State.RESIDENT) {
                budget.spent();
                scene.remove(victim.key);
            }
            if (victim.data != null) bytes -= victim.data.length;
            forget(victim);
        }
    }

    /**
     * Callers subtract the slot's bytes themselves where it holds data.
     */
    private void forget(Slot slot) {
        slots.remove(slot.key);
        unindex(slot);
    }

    private void unindex(Slot slot) {
        var request = desired.get(slot.key);
        // A page that is still wanted goes back on pendingReads unless the pager is closing.
        if (request != null) { readyPublications.remove(request); if (!closing) pendingReads.add(request); }
    }

    private boolean safeToRemove(Slot slot) {
        // Removable only when nothing is in flight and nothing is unsaved; a resident page must
        // also have no failure and no uncaptured scene edit.
        return slot.state != State.READING && !slot.dirty() && !slot.writing
                && (slot.state != State.RESIDENT || (slot.failure == null
                && scene.revision(slot.key) == slot.sceneRevision
                && !scene.publicationChanged(slot.key)));
    }

    private void validate(byte[] data) {
        // Empty arrays pass; only null or oversize ones are rejected.
        if (data == null || data.length > limits.bytesPerPage())
            throw new IllegalArgumentException("Terrain generator exceeded page payload budget");
    }

    private void checkOwner() {
        // All slot state and counters are unsynchronized, so every public entry point enforces the
        // constructing thread.
        if (Thread.currentThread() != owner) throw new IllegalStateException("Terrain lifecycle accessed off owning thread");
    }
}
