/*
 * Caches a delegate density function per 4-block XZ cell over a square lattice and ignores Y.
 * Inside the lattice, each cell is computed once at its corner block with Y set to 0 and reused
 * for every block in that cell. Outside it, the delegate gets the original context. rebase moves
 * the lattice and drops the cached values. Codec and mapAll return the standard flatCache wrapper
 * around the delegate, so serializing or mapping replaces this instance.
 */
package com.obrolio.stellarascent.world.huge;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;

public final class PreviewFlatCache implements DensityFunction {
	private final DensityFunction delegate;
	private final PreviewFlatLattice lattice;
	private final PreviewFlatLattice.Sampler sampler = this::sample;
	private final Point point = new Point();

	private static final class Point implements DensityFunction.FunctionContext {
		int x, z;
		public int blockX() { return x; }
		public int blockY() { return 0; }
		public int blockZ() { return z; }
	}

	public PreviewFlatCache(DensityFunction delegate, int firstX, int firstZ, int width) {
		this.delegate = delegate; lattice = new PreviewFlatLattice(firstX, firstZ, width);
	}

	public double compute(FunctionContext context) {
		int id = lattice.index(context.blockX(), context.blockZ());
		// A negative index means the block is outside the lattice, so the delegate is sampled
		// directly.
		return id < 0 ? delegate.compute(context) : lattice.cached(id, sampler);
	}

	private double sample(int x, int y, int z) {
		// The single Point instance is reused for every sample, and only its X and Z are set.
		point.x = x; point.z = z; return delegate.compute(point);
	}

	public void rebase(int originX, int originZ) { lattice.rebase(originX, originZ); }
	/**
	 * fillAllDirectly sends each position through compute, so array fills use the same lattice
	 * cache.
	 */
	public void fillArray(double[] values, ContextProvider context) { context.fillAllDirectly(values, this); }
	public double minValue() { return delegate.minValue(); }
	public double maxValue() { return delegate.maxValue(); }
	public KeyDispatchDataCodec<? extends DensityFunction> codec() { return DensityFunctions.flatCache(delegate).codec(); }
	public DensityFunction mapAll(Visitor visitor) { return visitor.apply(DensityFunctions.flatCache(delegate.mapAll(visitor))); }
}
