/*
 * Stores preview samples per four-block cell. A put skips samples that have not changed. Lookups
 * read either the exact cell or a bilinear blend of the nearby cell centres, and invalidation
 * removes cells around a point. Every change that is stored, evicted, removed or cleared bumps a
 * revision counter, which callers can compare to detect that the cache moved.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.universe.ProceduralUniverse;

import java.util.LinkedHashMap;

/// A bounded, access-ordered cache of surface preview samples keyed on a
/// [#STEP]-block grid per body and cube face. The least recently used sample is
/// evicted once the capacity is exceeded.
public final class SurfacePreviewSamples {
	public static final int STEP = 4;

	private final int capacity;
	/**
	 * The final true sets iteration to access order. Gets in at and interpolated therefore refresh
	 * recency, and the first key is always the least recently used.
	 */
	private final LinkedHashMap<Key, SurfaceLodMesh.Sample> samples =
			new LinkedHashMap<>(128, .75F, true);
	private long revision;

	public SurfacePreviewSamples(int capacity) {
		if (capacity < 1 || capacity > 65536) throw new IllegalArgumentException("Sample budget");
		this.capacity = capacity;
	}

	public boolean put(long body, CubeSurface.Face face, long u, long v,
	                   SurfaceLodMesh.Sample sample) {
		Key key = new Key(body, face, Math.floorDiv(u, STEP), Math.floorDiv(v, STEP));
		// An equal sample returns false and leaves revision unchanged. The get still marks that
		// entry as recently used.
		if (sample.equals(samples.get(key))) return false;
		samples.put(key, sample);
		// Each put adds at most one entry, so removing the first key once brings the size back
		// within capacity.
		if (samples.size() > capacity) samples.remove(samples.keySet().iterator().next());
		revision++;
		return true;
	}

	public SurfaceLodMesh.Sample at(long body, CubeSurface.Face face, double u, double v) {
		return samples.get(new Key(body, face,
				Math.floorDiv((long) Math.floor(u), STEP),
				Math.floorDiv((long) Math.floor(v), STEP)));
	}

	/// Bilinearly blends height and colour between the four surrounding cell centres;
	/// falls back to the containing cell when any neighbour is missing.
	public SurfaceLodMesh.Sample interpolated(long body, CubeSurface.Face face,
	                                          double u, double v) {
		// Cell k is centred at 4k + 2, so subtracting half a step finds the centre at or below u.
		// For example, u = 9 gives (9 − 2) / 4 = 1.75, so u0 = 1 (centre 6) and fu = 0.75 toward
		// cell 2 (centre 10).
		long u0 = (long) Math.floor((u - STEP / 2.0) / STEP);
		long v0 = (long) Math.floor((v - STEP / 2.0) / STEP);
		SurfaceLodMesh.Sample s00 = samples.get(new Key(body, face, u0, v0));
		SurfaceLodMesh.Sample s10 = samples.get(new Key(body, face, u0 + 1, v0));
		SurfaceLodMesh.Sample s01 = samples.get(new Key(body, face, u0, v0 + 1));
		SurfaceLodMesh.Sample s11 = samples.get(new Key(body, face, u0 + 1, v0 + 1));
		if (s00 == null || s10 == null || s01 == null || s11 == null) return at(body, face, u, v);
		double fu = (u - STEP / 2.0) / STEP - u0, fv = (v - STEP / 2.0) / STEP - v0;
		double[] w = {(1 - fu) * (1 - fv), fu * (1 - fv), (1 - fu) * fv, fu * fv};
		SurfaceLodMesh.Sample[] s = {s00, s10, s01, s11};
		double height = 0;
		for (int i = 0; i < 4; i++) height += s[i].height() * w[i];
		int color = 0;
		for (int shift : new int[]{0, 8, 16}) {
			double channel = 0;
			for (int i = 0; i < 4; i++) channel += ((s[i].color() >> shift) & 255) * w[i];
			color |= (int) Math.round(channel) << shift;
		}
		// The water flag is not blended; it comes from whichever of the four centres is nearest.
		return new SurfaceLodMesh.Sample(height, color,
				s[(fv < .5 ? 0 : 2) + (fu < .5 ? 0 : 1)].water());
	}

	public void invalidate(long body, CubeSurface.Face face, double u, double v, double radius) {
		// A cell is removed when its centre lies within radius plus one STEP of (u, v) on both
		// axes.
		boolean changed = samples.keySet().removeIf(key -> key.body == body && key.face == face
				&& Math.abs(key.u * STEP + STEP / 2.0 - u) <= radius + STEP
				&& Math.abs(key.v * STEP + STEP / 2.0 - v) <= radius + STEP);
		if (changed) revision++;
	}

	public int size() {
		return samples.size();
	}

	public long revision() {
		return revision;
	}

	public void clear() {
		samples.clear();
		revision++;
	}

	private record Key(long body, CubeSurface.Face face, long u, long v) {
		@Override
		public int hashCode() {
			return Long.hashCode(ProceduralUniverse.mix(ProceduralUniverse.mix(u)
					^ Long.rotateLeft(ProceduralUniverse.mix(v), 23)
					^ Long.rotateLeft(body, 41) ^ face.ordinal()));
		}
	}
}
