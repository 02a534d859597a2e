/*
 * Builds ordered lists of page interests (a page key, a priority from 0 to 2 and a squared
 * distance) around points on a cube surface, where lower priority values and then smaller
 * distances come first. `around` walks a box of 16-unit cells around a point, folds cells that
 * fall off the face onto the neighbouring face, removes duplicates, sorts the result and caches it
 * per thread. `ahead`, `visible` and `crustSupport` build their own page sets from `around`
 * windows. `withCollision` and `withHandoff` merge collision pages and already-held pages into a
 * visual list without going over a page limit.
 */
package com.obrolio.stellarascent.world.huge;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

/** Builds prioritized page windows around surface points and merges them with collision and preserved pages. */
public final class LocalPageWindow
{
	/** One interested page and the static priority already assigned to it. */
	public record Interest(PageKey key, int priority, long distanceSquared)
	{
		public Interest
		{
			// Priority must be 0, 1 or 2, and ORDER sorts 0 first.
			if(key == null || priority < 0 || priority > 2 || distanceSquared < 0)
			{
				throw new IllegalArgumentException("Invalid page interest");
			}
		}
	}

	/**
	 * Shared ranking: lower priority value wins, then the smaller squared distance. It is used
	 * both to sort and to pick a winner between two interests for the same page.
	 */
	private static final Comparator<Interest> ORDER = Comparator.comparingInt(Interest::priority)
			.thenComparingLong(Interest::distanceSquared);

	/** Reuses recent exact windows; moving past a cache cell transparently builds the new cell and evicts the oldest. */
	public static List<Interest> around(CubeSurface surface, CubeSurface.Point point, int horizontal, int vertical)
	{
		// Horizontal reach above 16 is only allowed on a flat window. For example (32, 0) gives
		// 65*65 = 4225 cells, and (16, 4) gives 33*33*9 = 9801 cells.
		if(horizontal < 0 || horizontal > 32 || vertical < 0 || vertical > 4 || horizontal > 16 && vertical != 0)
		{
			throw new IllegalArgumentException("Unbounded terrain window");
		}
		CubeSurface.Point canonical = surface.canonical(point);
		// Flooring before floorDiv puts negative coordinates in the cell below: u = -0.5 floors to
		// -1, then floorDiv gives cell -1 rather than 0.
		long cellU = Math.floorDiv((long)Math.floor(canonical.u()), 16);
		long cellV = Math.floorDiv((long)Math.floor(canonical.v()), 16);
		long cellHeight = Math.floorDiv((long)Math.floor(canonical.height()), 16);
		// The key holds cell indices, not the exact point, so every point inside the same 16-unit
		// cube with the same extents reuses one window.
		WindowKey key = new WindowKey(surface, canonical.face(), cellU, cellV, cellHeight, horizontal, vertical);
		Windows windows = WINDOWS.get();
		List<Interest> cached = windows.get(key);
		if(cached != null)
		{
			// Cached lists come from List.copyOf, so callers share the same unmodifiable list.
			return cached;
		}
		LinkedHashMap<PageKey, Interest> pages = new LinkedHashMap<>();
		// Visits (2*horizontal+1)^2 * (2*vertical+1) offsets around the centre cell.
		for(int du = -horizontal; du <= horizontal; du++) for(int dv = -horizontal; dv <= horizontal; dv++)
			for(int dh = -vertical; dh <= vertical; dh++)
		{
			long u = cellU + du;
			long v = cellV + dv;
			long h = cellHeight + dh;
			CubeSurface.Face interestFace = canonical.face();
			if(!surface.containsChunk(u, v))
			{
				// Cells past the face edge fold onto the neighbouring face and are clamped inside it.
				CubeSurface.Point fold = surface.foldInterest(new CubeSurface.Point(interestFace,
						u * 16L + 8.0, v * 16L + 8.0, 0));
				// The fold is taken from the cell centre (+8) at height 0, so only u, v and the
				// face change. The height index h keeps its unfolded value.
				interestFace = fold.face();
				u = Math.floorDiv((long)Math.floor(fold.u()), 16);
				v = Math.floorDiv((long)Math.floor(fold.v()), 16);
				// Clamps to the valid cell index range. With a halfExtent of 1024 this is
				// floorDiv(-1024,16) = -64 up to floorDiv(1023,16) = 63.
				u = Math.clamp(u, Math.floorDiv(-surface.halfExtent(), 16), Math.floorDiv(surface.halfExtent() - 1, 16));
				v = Math.clamp(v, Math.floorDiv(-surface.halfExtent(), 16), Math.floorDiv(surface.halfExtent() - 1, 16));
			}
			PageKey page = new PageKey(surface.body(), interestFace, u, v, h);
			// Distance is measured in offset space before folding, so a folded page keeps the
			// distance of the cell that produced it.
			long distance = du * du + dv * dv + dh * dh;
			// Only the 3x3x3 core around the centre cell is urgent. For example du=1, dv=-1, dh=0
			// gives 0, and du=2 gives 1.
			int priority = Math.max(Math.abs(du), Math.abs(dv)) <= 1 && Math.abs(dh) <= 1 ? 0 : 1;
			Interest candidate = new Interest(page, priority, distance);
			// Folding and clamping can map several offsets onto one page. The nearer candidate
			// wins, and on a tie the one inserted first stays.
			pages.merge(page, candidate, (a, b) -> a.distanceSquared <= b.distanceSquared ? a : b);
		}
		ArrayList<Interest> result = new ArrayList<>(pages.values());
		result.sort(ORDER);
		List<Interest> immutable = List.copyOf(result);
		windows.remember(key, immutable);
		return immutable;
	}

	private record WindowKey(
			CubeSurface surface,
			CubeSurface.Face face,
			long u,
			long v,
			long height,
			int horizontal,
			int vertical
	)
	{
	}

	/** Bounds one worker's heap while retaining the handful of recently used 3D neighborhoods. */
	private static final class Windows extends LinkedHashMap<WindowKey, List<Interest>>
	{
		/**
		 * Running total of Interest entries across all cached lists. It bounds memory by page
		 * count, not by window count.
		 */
		int addresses;

		Windows()
		{
			// Access order makes iteration start at the least recently used window, and every get
			// in `around` refreshes an entry.
			super(16, 0.75f, true);
		}

		void remember(WindowKey key, List<Interest> value)
		{
			List<Interest> previous = put(key, value);
			// When a key is overwritten, the old list's size is taken back out of the total.
			addresses += value.size() - (previous == null ? 0 : previous.size());
			Iterator<Map.Entry<WindowKey, List<Interest>>> oldest = entrySet().iterator();
			// Drops least recently used windows until there are at most 32768 entries and at most
			// 64 windows.
			while((addresses > 32_768 || size() > 64) && oldest.hasNext())
			{
				addresses -= oldest.next().getValue().size();
				oldest.remove();
			}
		}
	}

	/**
	 * Each thread gets its own cache, so no locking is needed and windows are never shared between
	 * threads.
	 */
	private static final ThreadLocal<Windows> WINDOWS = ThreadLocal.withInitial(Windows::new);

	/** Adds every sampled collision cell without allowing the view to exceed its fixed budget. */
	public static List<Interest> withCollision(
			Collection<Interest> visual,
			Collection<PageKey> collision,
			int limit
	)
	{
		// The size counts duplicate collision keys, so this check is stricter than the number of
		// distinct pages.
		if(limit < collision.size())
		{
			throw new IllegalArgumentException("Collision footprint exceeds page budget");
		}
		LinkedHashMap<PageKey, Interest> unique = new LinkedHashMap<>();
		for(PageKey key : collision)
		{
			// Collision pages enter as (0, 0), the best possible rank. A visual page can only
			// replace one if it ranks strictly better, which cannot happen.
			unique.putIfAbsent(key, new Interest(key, 0, 0));
		}
		for(Interest i : visual)
		{
			Interest previous = unique.get(i.key());
			if(previous == null)
			{
				unique.put(i.key(), i);
			}
			else if(ORDER.compare(i, previous) < 0)
			{
				// The page is removed before put so that it moves to the end of the insertion
				// order. The final order still comes from the sort below.
				unique.remove(i.key());
				unique.put(i.key(), i);
			}
		}
		ArrayList<Interest> result = new ArrayList<>(unique.values());
		result.sort(ORDER);
		// The sort is stable and collision entries were inserted first, so the (0, 0) collision
		// pages stay ahead of equal visual pages and are never truncated.
		if(result.size() > limit)
		{
			result.subList(limit, result.size()).clear();
		}
		return List.copyOf(result);
	}

	static List<Interest> withHandoff(
			Collection<Interest> visual,
			Collection<Interest> preserved,
			Collection<PageKey> collision,
			int limit
	)
	{
		// Same handoff with no visibility hints.
		return withHandoff(visual, preserved, collision, List.of(), limit);
	}

	/** Preserves held reliance, admits collision, and never promotes work beyond the real frustum. */
	static List<Interest> withHandoff(
			Collection<Interest> visual,
			Collection<Interest> preserved,
			Collection<PageKey> collision,
			Collection<PageKey> visibleHints,
			int limit
	)
	{
		if(preserved.isEmpty())
		{
			// With nothing held there is nothing to pin, so this reduces to the plain collision
			// merge.
			return withCollision(visual, collision, limit);
		}
		// Holds every key that must survive: collision pages plus held pages. Its distinct size is
		// what has to fit under the limit.
		HashSet<PageKey> keys = new HashSet<>(collision);
		for(Interest interest : preserved)
		{
			keys.add(interest.key());
		}
		if(keys.size() > limit)
		{
			throw new IllegalArgumentException("Preserved view exceeds page budget");
		}
		HashMap<PageKey, Interest> bestPreserved = new HashMap<>();
		for(Interest interest : preserved)
		{
			// Keeps the best held interest per key by ORDER.
			bestPreserved.merge(interest.key(), interest, (a, b) ->
					ORDER.compare(a, b) <= 0 ? a : b);
		}
		// Duplicate held entries are allowed here, because withCollision keeps only the best one
		// per key.
		ArrayList<Interest> pinned = new ArrayList<>(preserved);
		for(Interest page : visual)
		{
			if(keys.contains(page.key()))
			{
				Interest old = bestPreserved.get(page.key());
				// A visual page never lowers a held priority-2 page unless the visual page is
				// urgent. For example, a held priority 2 page seen visually at priority 1 stays at
				// 2, but one seen at priority 0 becomes 0.
				if(page.priority() == 0 || old == null || old.priority() != 2)
				{
					pinned.add(page);
				}
			}
		}
		// Every key here is in keys and keys fits in limit, so withCollision truncates nothing.
		ArrayList<Interest> result = new ArrayList<>(withCollision(pinned, collision, limit));
		ArrayList<Interest> ordinary = new ArrayList<>();
		for(Interest page : visual)
		{
			if(!keys.contains(page.key()))
			{
				ordinary.add(page);
			}
		}
		ordinary.sort(ORDER);
		for(Interest page : ordinary)
		{
			// Free slots are filled in ORDER with visual pages that are not pinned. keys.add also
			// drops duplicates within the visual list.
			if(result.size() == limit)
			{
				break;
			}
			if(keys.add(page.key()))
			{
				result.add(page);
			}
		}
		result.sort(ORDER);
		if(visibleHints != null && !visibleHints.isEmpty() && visibleHints.size() <= 65_536)
		{
			HashSet<PageKey> hints = new HashSet<>(visibleHints);
			for(int i = 0; i < result.size(); i++)
			{
				Interest page = result.get(i);
				// Hints only lift held pages, never new ones. A non-urgent held page that is
				// visible becomes (1, 0), and priority 0 pages are left as they are.
				if(page.priority() != 0 && bestPreserved.containsKey(page.key())
						&& hints.contains(page.key()))
				{
					result.set(i, new Interest(page.key(), 1, 0));
				}
			}
			result.sort(ORDER);
		}
		return List.copyOf(result);
	}

	/** Covers the current position, a vertical column while approaching the ground, and the predicted position. */
	public static List<Interest> ahead(
			CubeSurface surface,
			CubeSurface.Point point,
			CubeSurface.Point predicted
	)
	{
		LinkedHashMap<PageKey, Interest> pages = new LinkedHashMap<>();
		// Between heights 128 and 384 inclusive, the vertical reach is cut to 2 to make room for
		// the ground column.
		boolean approach = point.height() >= 128 && point.height() <= 384;
		for(Interest interest : around(surface, point, 4, approach ? 2 : 4))
		{
			pages.put(interest.key(), interest);
		}
		if(approach)
		{
			// Cell centres at h*16+8 run from -120 to 248, which is 24 cells. Each adds a 3x3
			// footprint at priority 1, weighted by |h|*16 plus the footprint distance.
			for(int h = -8; h <= 15; h++) for(Interest i : around(surface,
					new CubeSurface.Point(point.face(), point.u(), point.v(), h * 16 + 8), 1, 0))
			{
				Interest ground = new Interest(i.key(), 1, Math.abs(h) * 16L + i.distanceSquared());
				// The lower priority wins. On equal priority the page already present stays.
				pages.merge(i.key(), ground, (a, b) -> a.priority() < b.priority() ? a : b);
			}
		}
		for(Interest interest : around(surface, predicted, 2, 2))
		{
			Interest ahead = new Interest(interest.key(), 1, interest.distanceSquared());
			// Priority decides first, then the smaller distance. Ties keep the existing page.
			pages.merge(interest.key(), ahead, (a, b) -> a.priority() < b.priority() || (a.priority() == b.priority()
					&& a.distanceSquared() <= b.distanceSquared()) ? a : b);
		}
		ArrayList<Interest> result = new ArrayList<>(pages.values());
		// This is the same ranking as ORDER.
		result.sort(Comparator.comparingInt(Interest::priority).thenComparingLong(Interest::distanceSquared));
		return List.copyOf(result);
	}

	/** Returns the fixed-depth crust page under a patch near the surface, if there is one. */
	public static Optional<PageKey> crustSupport(CubeSurface.Patch patch)
	{
		long radius = patch.surface().halfExtent();
		// Surfaces with a halfExtent below 192, and patches outside heights -128 to 384, have no
		// crust page.
		if(radius < 192 || patch.originHeight() < -128 || patch.originHeight() > 384)
		{
			return Optional.empty();
		}
		// Keeps the origin at least 160 in from each edge. With a radius of 1024, u is clamped to
		// [-864, 863], which gives cells -54 to 53, always at page height -8.
		long u = Math.clamp(patch.originU(), -radius + 160, radius - 161);
		long v = Math.clamp(patch.originV(), -radius + 160, radius - 161);
		return Optional.of(new PageKey(patch.surface().body(), patch.face(),
				Math.floorDiv(u, 16), Math.floorDiv(v, 16), -8));
	}

	/** Lists the pages to show around a point: fixed interior layer bands, or the sampled surface columns. */
	public static List<Interest> visible(
			CubeSurface surface,
			CubeSurface.Point point,
			int radius,
			Function<ColumnPageSource.Column, SurfaceColumn> samples
	)
	{
		ArrayList<Interest> result = new ArrayList<>();
		if(InteriorLayers.inside(point.height()))
		{
			if(InteriorLayers.end(point.height()))
			{
				// Cell index of the end layer's base height.
				int base = Math.floorDiv(InteriorLayers.endBase(point.face(), point.u(), point.v()), 16);
				int lo = base;
				// floorDiv(-272,16) - 1 = -18. If the base cell is above -18, the band is empty
				// and no pages are added.
				int hi = Math.floorDiv(-272, 16) - 1;
				CubeSurface.Point island = new CubeSurface.Point(point.face(), point.u(), point.v(), base * 16 + 8);
				// A flat ring of columns with reach clamped to 2–32, each extended through the
				// band at priority 2.
				for(Interest near : around(surface, island, Math.clamp(radius, 2, 32), 0))
				{
					for(int h = lo; h <= hi; h++)
					{
						result.add(new Interest(new PageKey(near.key().body(), near.key().face(),
								near.key().u(), near.key().v(), h), 2, near.distanceSquared()));
					}
				}
				return result;
			}
			// A fixed band of six page heights, -16 through -11, under each column.
			int lo = -16;
			int hi = -11;
			for(Interest near : around(surface, new CubeSurface.Point(point.face(), point.u(), point.v(),
					point.height()), Math.clamp(radius, 2, 32), 0))
			{
				for(int h = lo; h <= hi; h++)
				{
					result.add(new Interest(new PageKey(near.key().body(), near.key().face(),
							near.key().u(), near.key().v(), h), 2, near.distanceSquared()));
				}
			}
			return result;
		}
		// Above height 512 nothing is visible, so the list is empty.
		if(point.height() > 512)
		{
			return result;
		}
		// Height 0 here just selects columns, and the sample then chooses the section range.
		for(Interest near : around(surface, new CubeSurface.Point(point.face(), point.u(), point.v(), 0),
				Math.clamp(radius, 2, 32), 0))
		{
			ColumnPageSource.Column column = ColumnPageSource.Column.of(near.key());
			SurfaceColumn sample = samples.apply(column);
			// A column with no sample adds no pages.
			if(sample == null)
			{
				continue;
			}
			for(int h = sample.minSection(); h <= sample.maxSection(); h++)
			{
				// Multiplying by 32 keeps nearer columns ahead of farther ones, and sections
				// closer to height 0 come first within a column. For example, distance 2 and h=-3
				// gives 67.
				result.add(new Interest(new PageKey(column.body(), column.face(), column.u(), column.v(), h),
						2, near.distanceSquared() * 32 + Math.abs(h)));
			}
		}
		return result;
	}

	private LocalPageWindow() {}
}
