/*
 * Joins an ordered key list with a source map, binding each present source through a caller
 * function, and caches the immutable route list. The cache is reused only for the same
 * IdentityRevisionMap instance at the same revision and binding epoch, with the identical keys in
 * the same order; any other map type clears the cache and rebuilds every call.
 */
package com.obrolio.stellarascent.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

/** Ordered source-to-binding join cached by identity and source revision. */
final class OrderedSourceRoutes<K, S, B> {
	record Route<K, S, B>(K key, S source, B binding) {}

	private Map<K, S> sourceMap;
	private long sourceRevision;
	private long bindingEpoch;
	private List<Route<K, S, B>> routes = List.of();
	private boolean reused;

	List<Route<K, S, B>> prepare(List<K> order, Map<K, S> currentSources, long currentBindingEpoch, BiFunction<K, S, B> binder) {
		reused = false;
		if (!(currentSources instanceof IdentityRevisionMap<?, ?> observed)) {
			clear();
			return join(order, currentSources, binder);
		}
		long currentSourceRevision = observed.revision();
		if (sourceMap == currentSources && sourceRevision == currentSourceRevision && bindingEpoch == currentBindingEpoch && sameOrder(order)) {
			reused = true;
			return routes;
		}
		routes = join(order, currentSources, binder);
		sourceMap = currentSources;
		sourceRevision = currentSourceRevision;
		bindingEpoch = currentBindingEpoch;
		return routes;
	}

	private boolean sameOrder(List<K> order) {
		if (order.size() != routes.size()) return false;
		int index = 0;
		// Keys are compared by reference, so equal but distinct key objects count as a changed
		// order.
		for (K key : order) if (key != routes.get(index++).key) return false;
		return true;
	}

	private static <K, S, B> List<Route<K, S, B>> join(List<K> order, Map<K, S> currentSources, BiFunction<K, S, B> binder) {
		ArrayList<Route<K, S, B>> result = new ArrayList<>(order.size());
		for (K key : order) {
			S source = currentSources.get(key);
			// A key missing from the map yields a route with null source and binding, and the
			// binder is not called for it.
			result.add(new Route<>(key, source, source == null ? null : binder.apply(key, source)));
		}
		return List.copyOf(result);
	}

	boolean reused() { return reused; }
	void clear() { sourceMap = null; routes = List.of(); reused = false; }
}
