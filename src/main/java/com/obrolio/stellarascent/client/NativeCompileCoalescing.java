/*
 * Coalesces repeated rebuild requests for sections that already have a live native compile task.
 * The filter pass drops a dirty section from the render data's dirty list while the task it
 * already has still matches its current source. The deferred marks go into a per-section Tracked
 * record and its owner's follow-up queue, and beforeAir re-lists sections whose deferred work is
 * still pending once the task is blocked or gone. Each section points to at most one Tracked
 * through stellarAscent$coalescing, and every change to Tracked.work is made while holding the
 * section's monitor. The hooks return early unless ENABLED.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.mixin.NativeCompiledPublicationAccess;
import com.obrolio.stellarascent.mixin.NativeHandoffRenderAccess;

import dev.ryanhcode.sable.sublevel.render.vanilla.VanillaChunkedSubLevelRenderData;

import it.unimi.dsi.fastutil.objects.ObjectList;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.chunk.LevelChunkSection;

public final class NativeCompileCoalescing {
	/**
	 * Both the prototype flag and the JVM system property must be true; being a static final, it
	 * is fixed once the class initialises, so the property must be set before then.
	 */
	public static final boolean ENABLED =
		NativeCompileSource.PROTOTYPE
			&& Boolean.getBoolean("stellarascent.nativeCompileCoalescing");

	/**
	 * Diagnostic counters shown by summary: entries removed by filter, requeues made in beforeAir,
	 * and tasks handed out by currentLive.
	 */
	private static long suppressed;
	private static long followups;
	private static long adopted;

	/**
	 * One per render data; closing its queue makes current fail for every Tracked it owns, and
	 * registered then replaces that tracking.
	 */
	public static final class Owner {
		private final VanillaChunkedSubLevelRenderData data;
		private final CompileFollowupQueue<Tracked> queue =
			new CompileFollowupQueue<>();

		public Owner(VanillaChunkedSubLevelRenderData data) {
			this.data = data;
		}

		public void close() {
			this.queue.close();
		}
	}

	/**
	 * Per-section coalescing record; the section is held weakly, so once it is collected beforeAir
	 * finds null, current fails and the entry is retired. Construction registers a ticket in the
	 * owner's queue at once.
	 */
	public static final class Tracked {
		private final Owner owner;
		private final WeakReference<SectionRenderDispatcher.RenderSection> section;
		private final DeferredMeshWork<LevelChunkSection, CompileTaskCancellation> work =
			new DeferredMeshWork<>();
		private final CompileFollowupQueue.Ticket<Tracked> ticket;

		private Tracked(Owner owner, SectionRenderDispatcher.RenderSection section) {
			this.owner = owner;
			this.section = new WeakReference<>(section);
			this.ticket = owner.queue.track(this);
		}

		private void signal() {
			this.ticket.signal();
		}
	}

	/**
	 * Only signals existing tracking; a section that was never registered is left alone here.
	 */
	public static void dirty(SectionRenderDispatcher.RenderSection section) {
		if (!ENABLED) {
			return;
		}
		Tracked tracked =
			((NativeCompileCoalescingSection) section)
				.stellarAscent$coalescing();
		if (tracked != null) {
			tracked.signal();
		}
	}

	public static void registered(
		SectionRenderDispatcher.RenderSection section,
		NativeCompileFenceTask fence
	) {
		if (!ENABLED) {
			return;
		}
		NativeCompileSource.Source source = fence.stellarAscent$compileSource();
		CompileEpochBarrier.Build build = fence.stellarAscent$creationEpochs();
		// Tasks without a captured source or observed creation epochs are not tracked at all.
		if (source == null || build == null || !build.observed()) {
			return;
		}
		Owner owner =
			((NativeCompileCoalescingAccess) source.owner())
				.stellarAscent$compileFollowups();
		NativeCompileCoalescingSection access =
			(NativeCompileCoalescingSection) section;
		Tracked tracked = access.stellarAscent$coalescing();
		// Replace tracking that belongs to another owner or to a closed queue.
		if (tracked == null || tracked.owner != owner || !owner.queue.open()) {
			// The old ticket is invalidated before the replacement is installed, so the old
			// queue's entry no longer stands for this section.
			if (tracked != null) {
				tracked.ticket.invalidate();
			}
			tracked = new Tracked(owner, section);
			access.stellarAscent$coalescing(tracked);
		}
		// Same monitor as filter, beforeAir, blocked and the other hooks, so work updates from
		// different threads do not interleave.
		synchronized (section) {
			tracked.work.created(
				source.palette(),
				source.revision(),
				source.address(),
				(CompileTaskCancellation) fence,
				build.dirty(),
				fence.stellarAscent$creationCompletions()
			);
			// Feeds the section's current dirty and player-dirty epochs in right away, so
			// pending() can be checked now and the ticket signalled.
			tracked.work.dirty(
				epochs(section).dirtyEpoch(),
				access.stellarAscent$playerDirtyEpoch()
			);
			if (tracked.work.pending()) {
				tracked.signal();
			}
		}
	}

	public static void reset(SectionRenderDispatcher.RenderSection section) {
		if (!ENABLED) {
			return;
		}
		NativeCompileCoalescingSection access =
			(NativeCompileCoalescingSection) section;
		Tracked tracked = access.stellarAscent$coalescing();
		if (tracked != null) {
			tracked.ticket.invalidate();
			synchronized (section) {
				tracked.work.reset();
			}
			access.stellarAscent$coalescing(null);
		}
	}

	/**
	 * Runs the owner's follow-up queue, passing 64 as the first argument. The identity set mirrors
	 * the dirty list, so a section is appended at most once even if several entries bring it back.
	 * The callback returns false when it retires an entry or finds the section not blocked, and
	 * true after restoring dirty state.
	 */
	public static void beforeAir(VanillaChunkedSubLevelRenderData data) {
		if (!ENABLED) {
			return;
		}
		Owner owner =
			((NativeCompileCoalescingAccess) data).stellarAscent$compileFollowups();
		ObjectList<SectionRenderDispatcher.RenderSection> dirty =
			((NativeHandoffRenderAccess) data).stellarAscent$dirty();
		Set<SectionRenderDispatcher.RenderSection> listed =
			Collections.newSetFromMap(
				new IdentityHashMap<SectionRenderDispatcher.RenderSection, Boolean>()
			);
		listed.addAll(dirty);
		owner.queue.process(
			64,
			tracked -> {
				SectionRenderDispatcher.RenderSection section =
					tracked.section.get();
				// Stale entries are retired: a collected section, a closed queue, tracking since
				// replaced, or a section no longer registered at its position.
				if (!current(tracked, section)) {
					retire(tracked, section);
					return false;
				}
				NativeCompileSource.Source source =
					NativeCompileSource.current(section);
				synchronized (section) {
					tracked.work.dirty(
						epochs(section).dirtyEpoch(),
						((NativeCompileCoalescingSection) section)
							.stellarAscent$playerDirtyEpoch()
					);
					// With no native source, any pending marks go back to the normal dirty path
					// and the tracking is dropped.
					if (source == null) {
						if (tracked.work.pending()) {
							((NativeCompileCoalescingSection) section)
								.stellarAscent$restoreDirty(tracked.work.playerChanged());
							if (listed.add(section)) {
								dirty.add(section);
							}
						}
						retire(tracked, section);
						return false;
					}
					DeferredMeshWork.Observation<
						LevelChunkSection,
						CompileTaskCancellation
					> observation = observation(section, source);
					if (!tracked.work.blocked(observation)) {
						return false;
					}
					((NativeCompileCoalescingSection) section).stellarAscent$restoreDirty(
						tracked.work.playerChanged()
					);
					// Only a successful requeue re-lists the section, marks the work queued and
					// counts a follow-up.
					if (tracked.work.requeue(observation)) {
						if (listed.add(section)) {
							dirty.add(section);
						}
						tracked.work.queued();
						NativeCompileCoalescing.followups++;
					}
					return true;
				}
			}
		);
	}

	/**
	 * Order-preserving in-place compaction, for example [A,B,C] with B suppressed: A stays at 0, B
	 * is skipped, C moves to 1, write ends at 2, and removeElements(2,3) leaves [A,C].
	 */
	public static void filter(VanillaChunkedSubLevelRenderData data) {
		if (!ENABLED) {
			return;
		}
		ObjectList<SectionRenderDispatcher.RenderSection> dirty =
			((NativeHandoffRenderAccess) data).stellarAscent$dirty();
		int size = dirty.size();
		int write = 0;
		// Compact the list in place, dropping suppressed sections.
		for (int read = 0; read < size; read++) {
			SectionRenderDispatcher.RenderSection section = dirty.get(read);
			if (suppress(section)) {
				continue;
			}
			if (write != read) {
				dirty.set(write, section);
			}
			write++;
		}
		if (write < size) {
			dirty.removeElements(write, size);
		}
	}

	/**
	 * A section is kept in the list unless it has a source, a live certified task and current
	 * tracking, and work.defer accepts the snapshot; any failed step returns false so the normal
	 * compile goes ahead.
	 */
	private static boolean suppress(SectionRenderDispatcher.RenderSection section) {
		NativeCompileSource.Source source = NativeCompileSource.current(section);
		if (source == null) {
			return false;
		}
		synchronized (section) {
			CompileTaskCancellation task = live(section, source);
			if (task == null) {
				return false;
			}
			Tracked tracked =
				((NativeCompileCoalescingSection) section).stellarAscent$coalescing();
			// A live task not yet tracked here is registered now; the second read is needed
			// because registered can return without installing tracking.
			if (!current(tracked, section)) {
				registered(section, (NativeCompileFenceTask) task);
			}
			tracked =
				((NativeCompileCoalescingSection) section).stellarAscent$coalescing();
			if (!current(tracked, section)) {
				return false;
			}
			NativeCompileCoalescingSection access =
				(NativeCompileCoalescingSection) section;
			if (!tracked.work.defer(
				observation(section, source),
				access.stellarAscent$playerDirtyEpoch()
			)) {
				return false;
			}
			// Marks left pending after deferring are restored and signalled so beforeAir revisits
			// the section.
			if (tracked.work.pending()) {
				access.stellarAscent$restoreDirty(tracked.work.playerChanged());
				tracked.signal();
			}
			suppressed++;
			return true;
		}
	}

	public static void afterListening(
		SectionRenderDispatcher.RenderSection section
	) {
		if (!ENABLED) {
			return;
		}
		NativeCompileCoalescingSection access =
			(NativeCompileCoalescingSection) section;
		Tracked tracked = access.stellarAscent$coalescing();
		if (!current(tracked, section)) {
			return;
		}
		synchronized (section) {
			tracked.work.dirty(
				epochs(section).dirtyEpoch(),
				access.stellarAscent$playerDirtyEpoch()
			);
			if (tracked.work.pending()) {
				access.stellarAscent$restoreDirty(tracked.work.playerChanged());
				tracked.signal();
			}
		}
	}

	/**
	 * Applies only when the current palette is all air. Fresh also needs an EMPTY compiled result,
	 * no current task, no global block entities and a fresh barrier.
	 */
	public static void authoritativeAir(
		SectionRenderDispatcher.RenderSection section
	) {
		if (!ENABLED) {
			return;
		}
		Tracked tracked =
			((NativeCompileCoalescingSection) section).stellarAscent$coalescing();
		if (!current(tracked, section)) {
			return;
		}
		NativeCompileSource.Source source = NativeCompileSource.current(section);
		if (source == null || !source.palette().hasOnlyAir()) {
			return;
		}
		synchronized (section) {
			// Captured before the checks and compared again at the end, so a dirty mark arriving
			// during them makes fresh false.
			long dirty = epochs(section).dirtyEpoch();
			boolean fresh =
				section.getCompiled() == SectionRenderDispatcher.CompiledSection.EMPTY
					&& ((NativeCompileOwnership) section).stellarAscent$currentCompileTask() == null
					&& ((NativeCompiledPublicationAccess) section)
						.stellarAscent$globalBlockEntities()
						.isEmpty()
					&& epochs(section).fresh(section.getCompiled(), source.address())
					&& dirty == epochs(section).dirtyEpoch();
			tracked.work.authoritativePublication(
				source.address(),
				dirty,
				fresh
			);
		}
	}

	/**
	 * Hands out the live task only when palette (by identity), revision and address all equal the
	 * caller's, and the task's state passes urgentAdoptable; tracking is registered if missing.
	 */
	static CompileTaskCancellation currentLive(
		SectionRenderDispatcher.RenderSection section,
		LevelChunkSection palette,
		int revision,
		long address
	) {
		if (!ENABLED) {
			return null;
		}
		NativeCompileSource.Source source = NativeCompileSource.current(section);
		if (source == null
			|| source.palette() != palette
			|| source.revision() != revision
			|| source.address() != address) {
			return null;
		}
		synchronized (section) {
			CompileTaskCancellation task = live(section, source);
			if (task == null
				|| !urgentAdoptable(
					((NativeCompileTerminalTask) task).stellarAscent$terminal(),
					((NativeCompileOwnership) section).stellarAscent$currentCompileUrgent()
				)) {
				return null;
			}
			Tracked tracked = ((NativeCompileCoalescingSection) section).stellarAscent$coalescing();
			if (!current(tracked, section)) {
				registered(section, (NativeCompileFenceTask) task);
			}
			adopted++;
			return task;
		}
	}

	static boolean retainOriginalLease(
		boolean live,
		CompileTaskCancellation task
	) {
		// When disabled, or for a task without terminal state, the caller's live flag is returned
		// unchanged.
		return ENABLED && task instanceof NativeCompileTerminalTask actual
			? CompileTaskTerminal.retainOriginalLease(live, actual.stellarAscent$terminal()) : live;
	}

	/**
	 * && binds tighter than ||: PENDING is always adoptable, QUEUED only when urgent, so QUEUED
	 * with urgent=false gives false.
	 */
	static boolean urgentAdoptable(
		NativeCompileTerminalTask.State state,
		boolean urgent
	) {
		return state == NativeCompileTerminalTask.State.PENDING
			|| state == NativeCompileTerminalTask.State.QUEUED && urgent;
	}

	/**
	 * Refreshes epochs and returns false when nothing is pending; otherwise it signals, and a
	 * missing source counts as blocked.
	 */
	static boolean blocked(
		SectionRenderDispatcher.RenderSection section
	) {
		if (!ENABLED) {
			return false;
		}
		Tracked tracked =
			((NativeCompileCoalescingSection) section).stellarAscent$coalescing();
		if (!current(tracked, section)) {
			return false;
		}
		NativeCompileSource.Source source =
			NativeCompileSource.current(section);
		synchronized (section) {
			tracked.work.dirty(
				epochs(section).dirtyEpoch(),
				((NativeCompileCoalescingSection) section).stellarAscent$playerDirtyEpoch()
			);
			if (!tracked.work.pending()) {
				return false;
			}
			tracked.signal();
			return source == null || tracked.work.blocked(observation(section, source));
		}
	}

	/**
	 * certified checks both interfaces first, and the short-circuit && keeps the
	 * NativeCompileTerminalTask cast from running on an uncertified task.
	 */
	private static CompileTaskCancellation live(SectionRenderDispatcher.RenderSection section, NativeCompileSource.Source source) {
		CompileTaskCancellation task =
			((NativeCompileOwnership) section).stellarAscent$currentCompileTask();
		return certified(section, source, task) && !task.stellarAscent$cancelled() && !((NativeCompileTerminalTask) task).stellarAscent$terminal().terminal() ? task : null;
	}

	/**
	 * The task must implement both interfaces, carry the native-fence flag and belong to this
	 * section. Its captured source must equal the current one field by field (owner and palette by
	 * identity), and its creation epochs must still be current for the address.
	 */
	private static boolean certified(SectionRenderDispatcher.RenderSection section, NativeCompileSource.Source source, CompileTaskCancellation anyTask) {
		if (!(anyTask instanceof NativeCompileFenceTask task)
			|| !(anyTask instanceof NativeCompileTerminalTask)
			|| !task.stellarAscent$nativeFence()
			|| task.stellarAscent$fenceOwner() != section) {
			return false;
		}
		NativeCompileSource.Source captured = task.stellarAscent$compileSource();
		return captured != null
			&& captured.owner() == source.owner()
			&& captured.palette() == source.palette()
			&& captured.revision() == source.revision()
			&& captured.address() == source.address()
			&& epochs(section).current(
				task.stellarAscent$creationEpochs(),
				source.address()
			);
	}

	private static DeferredMeshWork.Observation<LevelChunkSection, CompileTaskCancellation> observation(
		SectionRenderDispatcher.RenderSection section,
		NativeCompileSource.Source source
	) {
		CompileTaskCancellation anyTask =
			((NativeCompileOwnership) section).stellarAscent$currentCompileTask();
		boolean certified = certified(section, source, anyTask);
		// A null task or one without terminal state counts as FAILED.
		NativeCompileTerminalTask.State terminal =
			anyTask instanceof NativeCompileTerminalTask task
				? task.stellarAscent$terminal()
				: NativeCompileTerminalTask.State.FAILED;
		long dirty = epochs(section).dirtyEpoch();
		boolean fresh =
			certified
				&& epochs(section).fresh(section.getCompiled(), source.address())
				&& dirty == epochs(section).dirtyEpoch();
		return new DeferredMeshWork.Observation<>(
			source.palette(),
			source.revision(),
			source.address(),
			anyTask,
			((NativeSectionReadiness) section).stellarAscent$meshCompletions(),
			dirty,
			anyTask == null || anyTask.stellarAscent$cancelled(),
			!certified
				|| terminal.terminal(),
			certified
				&& terminal.successful(),
			fresh
		);
	}

	private static boolean current(Tracked tracked, SectionRenderDispatcher.RenderSection section) {
		// Tracked must be non-null, its queue open, still attached to the section, and the section
		// still the one registered at its position.
		return tracked != null && section != null && tracked.owner.queue.open() && ((NativeCompileCoalescingSection) section).stellarAscent$coalescing() == tracked && tracked.owner.data.getRenderSection(SectionPos.of(section.getOrigin())) == section;
	}

	private static void retire(Tracked tracked, SectionRenderDispatcher.RenderSection section) {
		tracked.ticket.invalidate();
		tracked.work.reset();
		// Detaches only if the section still points to this record, so a newer Tracked installed
		// by registered is kept.
		if (section != null
			&& ((NativeCompileCoalescingSection) section).stellarAscent$coalescing() == tracked) {
			((NativeCompileCoalescingSection) section).stellarAscent$coalescing(null);
		}
	}

	private static CompileEpochBarrier epochs(SectionRenderDispatcher.RenderSection section) {
		return ((NativeCompileSectionFence) section).stellarAscent$compileEpochs();
	}

	public static String summary() {
		return ENABLED ? "suppressed=" + suppressed + ",followups=" + followups + ",adopted=" + adopted : "disabled";
	}

	private NativeCompileCoalescing() {
	}
}
