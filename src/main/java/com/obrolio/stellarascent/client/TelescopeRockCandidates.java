/*
 * Keeps a throttled list of rock shards near the telescope's aim. The full population from
 * TelescopeRocks.candidates is fetched again at most every 0.25 time units, and the ranked near
 * list is rebuilt at most every 0.1 unless forced. Both lists and timers are static, so reset
 * clears all of them.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.network.ImpactPacket;

import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.joml.Vector3dc;

final class TelescopeRockCandidates {
	private record Scored(ImpactPacket.Shard shard, double score, double distance) {}
	private static List<ImpactPacket.Shard> population = List.of(), near = List.of();
	private static double refresh, pick;

	static void reset() { population = near = List.of(); refresh = pick = 0.0; }

	static List<ImpactPacket.Shard> nearby(Vec3 observer, Vector3dc forward, double pixel, double time) {
		return nearby(observer, forward, pixel, time, 128.0, false);
	}

	/** Finds up to 32 rock candidates whose edge lies within the given pixel radius of the aim. */
	static List<ImpactPacket.Shard> nearby(Vec3 observer, Vector3dc forward, double pixel, double time, double pixels, boolean force) {
		if (time >= refresh) { population = TelescopeRocks.candidates(observer); refresh = time + 0.25; }
		if (!force && time < pick) return near;
		pick = time + 0.1;
		Comparator<Scored> ranking = Comparator.comparingDouble(Scored::score)
				.thenComparingDouble(Scored::distance);
		// The reversed ranking puts the worst kept candidate at the head, so a better one can
		// evict it once 32 are held.
		PriorityQueue<Scored> best = new PriorityQueue<>(ranking.reversed());
		for (ImpactPacket.Shard shard : population) {
			TelescopeRocks.Target target = TelescopeRocks.target(shard);
			Vec3 delta = target.position().subtract(observer);
			double length = delta.length();
			if (length <= target.radius()) continue;
			double angle = TelescopeFrame.angle(new Vector3d(delta.x, delta.y, delta.z), forward);
			// Angular gap from the aim to the rock's silhouette edge. For example, a 30° offset to
			// a rock with radius/length 0.5 (asin 30°) scores 0, so the aim touches it.
			double score = Math.max(0.0, angle - Math.asin(Math.clamp(target.radius() / length, 0.0, 1.0)));
			if (score > pixel * pixels) continue;
			Scored scored = new Scored(shard, score, length);
			if (best.size() < 32) best.add(scored);
			else if (ranking.compare(scored, best.peek()) < 0) { best.poll(); best.add(scored); }
		}
		// A PriorityQueue stream does not iterate in priority order, so the returned list is not
		// sorted by score.
		near = best.stream().map(Scored::shard).toList();
		return near;
	}

	private TelescopeRockCandidates() {}
}
