/*
 * Answers whether any sphere in a flat x, y, z, radius array blocks the segment from the origin
 * toward a target, for a source of a given radius. The constructor checks the array and, when it
 * is large enough and finite, builds a median-split bounding-volume tree into parallel node arrays
 * with build and select; only the order permutation is reordered. occluded walks that tree in
 * stored depth-first order, prunes with intersects and the per-node maximum radius, and tests leaf
 * spheres with blocked. fullScan instead runs blocked over every sphere. The sphere array is kept
 * by reference, so it must not change after construction.
 */
package com.obrolio.stellarascent.client;

/**
 * Bounding-volume index of spheres for testing whether the ray from the origin
 * to a target is blocked. Each sphere and bounding box is fattened
 * conservatively; padding only adds candidates. A node is skipped when none of
 * the geometry it contains is larger than the query radius or when its box
 * misses the ray interval. Leaves use the exact sphere test. Sphere sets that
 * are too small or contain non-finite geometry, and non-finite queries, use a
 * full scan instead.
 */
final class SphereOcclusionIndex {
	/**
	 * A range of at most this many spheres becomes a leaf, and nodeCapacity sizes the tree by the
	 * same number.
	 */
	private static final int LEAF_SIZE = 4;
	/**
	 * Below this many spheres the one-argument constructor leaves the set unindexed, so every
	 * query scans all spheres.
	 */
	private static final int MIN_INDEX_SIZE = 256;

	/**
	 * Four doubles per sphere: centre x, y, z, then radius; sphere i starts at index i * 4.
	 */
	private final double[] spheres;
	private final boolean indexed;

	/**
	 * Permutation of sphere numbers, reordered by select so that each leaf covers the contiguous
	 * slots from first[node] up to first[node] + count[node].
	 */
	private final int[] order;
	private final int[] first;
	private final int[] count;
	/**
	 * Index of the first node past this node's subtree, which lets occluded skip a whole subtree
	 * in one step.
	 */
	private final int[] after;
	/**
	 * minX through maxZ hold each node's bounding box of the padded spheres beneath it.
	 */
	private final double[] minX;
	private final double[] minY;
	private final double[] minZ;
	private final double[] maxX;
	private final double[] maxY;
	private final double[] maxZ;
	/**
	 * Largest radius under the node. It starts at 0 from allocation until build raises it, which
	 * works because radii are never negative once indexed.
	 */
	private final double[] maxRadius;
	/**
	 * Count of nodes built so far; build also uses it as the next free node slot.
	 */
	private int nodes;

	SphereOcclusionIndex(double[] spheres) {
		this(spheres, MIN_INDEX_SIZE);
	}

	SphereOcclusionIndex(double[] spheres, int minimumIndexedSize) {
		if (spheres.length % 4 != 0)
			throw new IllegalArgumentException("Sphere coordinate stride");
		this.spheres = spheres;
		int size = spheres.length / 4;
		// Indexing is refused for fewer spheres than the threshold (at least one), or when any
		// sphere has a non-finite value, a negative radius or padded bounds that overflow; such
		// sets always go through fullScan.
		boolean usable = size >= Math.max(1, minimumIndexedSize);
		for (int i = 0; usable && i < spheres.length; i += 4) {
			double x = spheres[i];
			double y = spheres[i + 1];
			double z = spheres[i + 2];
			double radius = spheres[i + 3];
			if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
					|| !Double.isFinite(radius) || radius < 0d)
				usable = false;
			else {
				double epsilon = padding(x, y, z, radius);
				// Padded bounds can overflow even for finite input, for example a centre near
				// Double.MAX_VALUE, and an infinite box would break the slab arithmetic in
				// intersects.
				if (!Double.isFinite(lower(x, radius, epsilon))
						|| !Double.isFinite(upper(x, radius, epsilon))
						|| !Double.isFinite(lower(y, radius, epsilon))
						|| !Double.isFinite(upper(y, radius, epsilon))
						|| !Double.isFinite(lower(z, radius, epsilon))
						|| !Double.isFinite(upper(z, radius, epsilon)))
					usable = false;
			}
		}
		indexed = usable;

		// Unindexed sets get empty node arrays, so nodes stays 0.
		int nodeCount = usable ? nodeCapacity(size) : 0;
		order = new int[usable ? size : 0];
		first = new int[nodeCount];
		count = new int[nodeCount];
		after = new int[nodeCount];
		minX = new double[nodeCount];
		minY = new double[nodeCount];
		minZ = new double[nodeCount];
		maxX = new double[nodeCount];
		maxY = new double[nodeCount];
		maxZ = new double[nodeCount];
		maxRadius = new double[nodeCount];
		if (usable) {
			for (int i = 0; i < size; i++)
				order[i] = i;
			// The root is built as node 0, and its subtree fills the node arrays in depth-first
			// order.
			build(0, size);
		}
	}

	/**
	 * Rounds the leaf count, at four spheres per leaf, up to a power of two and returns the node
	 * count of a full binary tree with that many leaves. For example, 1000 spheres give 250
	 * leaves, which round to 256, giving 511 nodes. The arithmetic is in long, so overflow is
	 * reported instead of wrapping.
	 */
	static int nodeCapacity(int sphereCount) {
		if (sphereCount < 0)
			throw new IllegalArgumentException("Negative sphere count");
		if (sphereCount == 0)
			return 0;
		long leaves = (sphereCount + (LEAF_SIZE - 1L)) / LEAF_SIZE;
		long capacity = 1L;
		while (capacity < leaves)
			capacity <<= 1;
		capacity = capacity * 2L - 1L;
		if (capacity > Integer.MAX_VALUE)
			throw new IllegalArgumentException("Sphere index capacity overflow");
		return (int) capacity;
	}

	boolean indexed() {
		return indexed;
	}

	/**
	 * Returns true when some sphere strictly larger than the source, with its centre projected
	 * between the origin and the target's near surface, passes closer to the ray than its radius
	 * minus the source radius. A target no farther away than the source radius is never occluded.
	 */
	boolean occluded(double targetX, double targetY, double targetZ, double sourceRadius) {
		double targetLength = Math.sqrt(targetX * targetX + targetY * targetY + targetZ * targetZ);
		if (targetLength <= sourceRadius)
			return false;
		if (!indexed || !Double.isFinite(targetLength) || !Double.isFinite(sourceRadius)
				|| sourceRadius < 0d)
			return fullScan(targetX, targetY, targetZ, sourceRadius, targetLength);

		// Normalises the ray direction; a target so small or so large that normalising fails falls
		// back to fullScan below.
		double inverseLength = 1d / targetLength;
		double normalX = targetX * inverseLength;
		double normalY = targetY * inverseLength;
		double normalZ = targetZ * inverseLength;
		// The tested stretch of the ray stops sourceRadius short of the target.
		double maximumDistance = targetLength - sourceRadius;
		if (!Double.isFinite(normalX) || !Double.isFinite(normalY) || !Double.isFinite(normalZ))
			return fullScan(targetX, targetY, targetZ, sourceRadius, targetLength);
		// Zero components give infinite inverses; for those axes intersects tests the origin
		// against the box instead.
		double inverseX = 1d / normalX;
		double inverseY = 1d / normalY;
		double inverseZ = 1d / normalZ;

		// Nodes are stored in depth-first order; after[node] is the first node
		// past its subtree. Interior nodes have no spheres of their own.
		for (int node = 0; node < nodes;) {
			// This radius check mirrors the first rejection in blocked: if no sphere under this
			// node exceeds the source radius, none of them can block.
			if (maxRadius[node] <= sourceRadius
					|| !intersects(node, normalX, normalY, normalZ,
							inverseX, inverseY, inverseZ, maximumDistance)) {
				node = after[node];
				continue;
			}
			// Interior nodes keep first and count at 0, so this loop does nothing for them, and
			// node++ steps into the left child, which build always allocates right after its
			// parent.
			int finish = first[node] + count[node];
			for (int slot = first[node]; slot < finish; slot++)
				if (blocked(order[slot] * 4, normalX, normalY, normalZ,
						sourceRadius, maximumDistance))
					return true;
			node++;
		}
		return false;
	}

	private boolean fullScan(double targetX, double targetY, double targetZ,
			double sourceRadius, double targetLength) {
		double normalReciprocal = 1d / targetLength;
		double normalX = targetX * normalReciprocal;
		double normalY = targetY * normalReciprocal;
		double normalZ = targetZ * normalReciprocal;
		double maximumDistance = targetLength - sourceRadius;
		for (int index = 0; index < spheres.length; index += 4) {
			if (blocked(index, normalX, normalY, normalZ, sourceRadius, maximumDistance))
				return true;
		}
		return false;
	}

	/**
	 * Projects the sphere centre onto the unit ray direction and compares the squared
	 * perpendicular distance with the squared difference of the radii. For example, a target at
	 * (10, 0, 0) with source radius 1 and a sphere at (5, 0.5, 0) of radius 2 give projection 5,
	 * inside (0, 9), and squared distance 0.25, below 1, so the sphere blocks.
	 */
	private boolean blocked(int index, double normalX, double normalY, double normalZ,
			double sourceRadius, double maximumDistance) {
		double x = spheres[index];
		double y = spheres[index + 1];
		double z = spheres[index + 2];
		double radius = spheres[index + 3];
		if (radius <= sourceRadius)
			return false;
		double projection = x * normalX + y * normalY + z * normalZ;
		// Centres behind the origin, or at or beyond the target's near surface, never count, even
		// when the sphere overlaps the segment.
		if (projection <= 0d || projection >= maximumDistance)
			return false;
		double deltaX = x - normalX * projection;
		double deltaY = y - normalY * projection;
		double deltaZ = z - normalZ * projection;
		return deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ
				< (radius - sourceRadius) * (radius - sourceRadius);
	}

	/**
	 * Slab test that clips the parameter interval [0, maximumDistance] against the node box on
	 * each axis. nextDown and nextUp widen each slab by one ulp, so rounding can only admit extra
	 * nodes.
	 */
	private boolean intersects(int node, double normalX, double normalY, double normalZ,
			double inverseNormalX, double inverseNormalY, double inverseNormalZ,
			double maximumDistance) {
		double nearDistance = 0d;
		double farDistance = maximumDistance;
		// With no motion along this axis the ray stays at coordinate 0, so the box must straddle 0
		// on that axis.
		if (normalX == 0d) {
			if (minX[node] > 0d || maxX[node] < 0d)
				return false;
		} else if (Double.isFinite(inverseNormalX)) {
			// An infinite inverse would produce 0 * infinity; such an axis is skipped.
			double low = minX[node] * inverseNormalX;
			double high = maxX[node] * inverseNormalX;
			if (low > high) {
				double swap = low;
				low = high;
				high = swap;
			}
			nearDistance = Math.max(nearDistance, Math.nextDown(low));
			farDistance = Math.min(farDistance, Math.nextUp(high));
			if (nearDistance > farDistance)
				return false;
		}
		if (normalY == 0d) {
			if (minY[node] > 0d || maxY[node] < 0d)
				return false;
		} else if (Double.isFinite(inverseNormalY)) {
			double low = minY[node] * inverseNormalY;
			double high = maxY[node] * inverseNormalY;
			if (low > high) {
				double swap = low;
				low = high;
				high = swap;
			}
			nearDistance = Math.max(nearDistance, Math.nextDown(low));
			farDistance = Math.min(farDistance, Math.nextUp(high));
			if (nearDistance > farDistance)
				return false;
		}
		if (normalZ == 0d) {
			if (minZ[node] > 0d || maxZ[node] < 0d)
				return false;
		} else if (Double.isFinite(inverseNormalZ)) {
			double low = minZ[node] * inverseNormalZ;
			double high = maxZ[node] * inverseNormalZ;
			if (low > high) {
				double swap = low;
				low = high;
				high = swap;
			}
			nearDistance = Math.max(nearDistance, Math.nextDown(low));
			farDistance = Math.min(farDistance, Math.nextUp(high));
			if (nearDistance > farDistance)
				return false;
		}
		return true;
	}

	/**
	 * Builds the subtree for slots begin to end and returns its node index. Ranges of up to four
	 * spheres become leaves. Larger ranges split at the middle slot along the axis where sphere
	 * centres spread widest, so a range of 10 gives each child 5 slots.
	 */
	private int build(int begin, int end) {
		int node = nodes++;
		if (end - begin <= LEAF_SIZE) {
			first[node] = begin;
			count[node] = end - begin;
			minX[node] = Double.POSITIVE_INFINITY;
			minY[node] = Double.POSITIVE_INFINITY;
			minZ[node] = Double.POSITIVE_INFINITY;
			maxX[node] = Double.NEGATIVE_INFINITY;
			maxY[node] = Double.NEGATIVE_INFINITY;
			maxZ[node] = Double.NEGATIVE_INFINITY;
			for (int slot = begin; slot < end; slot++) {
				int base = order[slot] * 4;
				double x = spheres[base];
				double y = spheres[base + 1];
				double z = spheres[base + 2];
				double radius = spheres[base + 3];
				// Each box is padded outward by padding plus one ulp, so the box test never
				// rejects a sphere that the exact test would accept.
				double epsilon = padding(x, y, z, radius);
				minX[node] = Math.min(minX[node], lower(x, radius, epsilon));
				maxX[node] = Math.max(maxX[node], upper(x, radius, epsilon));
				minY[node] = Math.min(minY[node], lower(y, radius, epsilon));
				maxY[node] = Math.max(maxY[node], upper(y, radius, epsilon));
				minZ[node] = Math.min(minZ[node], lower(z, radius, epsilon));
				maxZ[node] = Math.max(maxZ[node], upper(z, radius, epsilon));
				maxRadius[node] = Math.max(maxRadius[node], radius);
			}
		} else {
			// Only the centres choose the split axis; the node's own box is taken from its
			// children afterwards.
			double boundsMinX = Double.POSITIVE_INFINITY;
			double boundsMinY = Double.POSITIVE_INFINITY;
			double boundsMinZ = Double.POSITIVE_INFINITY;
			double boundsMaxX = Double.NEGATIVE_INFINITY;
			double boundsMaxY = Double.NEGATIVE_INFINITY;
			double boundsMaxZ = Double.NEGATIVE_INFINITY;
			for (int slot = begin; slot < end; slot++) {
				int base = order[slot] * 4;
				double x = spheres[base];
				double y = spheres[base + 1];
				double z = spheres[base + 2];
				boundsMinX = Math.min(boundsMinX, x);
				boundsMaxX = Math.max(boundsMaxX, x);
				boundsMinY = Math.min(boundsMinY, y);
				boundsMaxY = Math.max(boundsMaxY, y);
				boundsMinZ = Math.min(boundsMinZ, z);
				boundsMaxZ = Math.max(boundsMaxZ, z);
			}
			int axis;
			if (boundsMaxX - boundsMinX >= boundsMaxY - boundsMinY
					&& boundsMaxX - boundsMinX >= boundsMaxZ - boundsMinZ)
				axis = 0;
			else if (boundsMaxY - boundsMinY >= boundsMaxZ - boundsMinZ)
				axis = 1;
			else
				axis = 2;
			// The unsigned shift keeps the midpoint correct even if begin + end overflows int.
			int middle = (begin + end) >>> 1;
			// After selection, every slot before middle holds a value on this axis no greater than
			// the one at middle, and every slot after it no smaller.
			select(begin, end, middle, axis);
			int left = build(begin, middle);
			int right = build(middle, end);
			minX[node] = Math.min(minX[left], minX[right]);
			maxX[node] = Math.max(maxX[left], maxX[right]);
			minY[node] = Math.min(minY[left], minY[right]);
			maxY[node] = Math.max(maxY[left], maxY[right]);
			minZ[node] = Math.min(minZ[left], minZ[right]);
			maxZ[node] = Math.max(maxZ[left], maxZ[right]);
			maxRadius[node] = Math.max(maxRadius[left], maxRadius[right]);
		}
		// Set after both children are built, so it points just past this whole subtree.
		after[node] = nodes;
		return node;
	}

	/**
	 * Quickselect over order by one coordinate axis, using a three-way partition: values below the
	 * pivot move left, greater ones move right, and equal ones stay in the centre run. It then
	 * narrows to the side holding target and stops once target falls inside the equal run, which
	 * also ends ranges made of repeated values.
	 */
	private void select(int begin, int end, int target, int axis) {
		while (end - begin > 1) {
			double pivot = spheres[order[(begin + end) >>> 1] * 4 + axis];
			int left = begin;
			int center = begin;
			int right = end;
			while (center < right) {
				double value = spheres[order[center] * 4 + axis];
				// Double.compare gives a total order, so equal coordinates and signed zeros
				// partition consistently.
				int comparison = Double.compare(value, pivot);
				if (comparison < 0)
					swap(left++, center++);
				else if (comparison > 0)
					swap(center, --right);
				else
					center++;
			}
			if (target < left)
				end = left;
			else if (target < right)
				return;
			else
				begin = right;
		}
	}

	private void swap(int leftSlot, int rightSlot) {
		int sphere = order[leftSlot];
		order[leftSlot] = order[rightSlot];
		order[rightSlot] = sphere;
	}

	/**
	 * Padding scales with the largest magnitude in the sphere: 64 ulps of it, or the radius times
	 * 1e-12, whichever is larger, with a tiny floor so it is never zero. For a sphere at (1000, 0,
	 * 0) of radius 2 the ulp term wins, at about 7.3e-12.
	 */
	private static double padding(double x, double y, double z, double radius) {
		double coordinate = Math.max(radius, Math.max(Math.abs(x),
				Math.max(Math.abs(y), Math.abs(z))));
		return Math.max(1e-150d, Math.max(Math.ulp(coordinate) * 64d, radius * 1e-12d));
	}

	private static double lower(double coordinate, double radius, double epsilon) {
		return Math.nextDown(coordinate - radius - epsilon);
	}

	private static double upper(double coordinate, double radius, double epsilon) {
		return Math.nextUp(coordinate + radius + epsilon);
	}
}
