/*
 * Wraps a baked model so its quads, authored for the top face, are reoriented onto another cube
 * face. The factory hands out one wrapper per model and face on each thread. A quad request asks
 * the wrapped model for the side that maps onto the requested side. Every returned quad is then
 * rotated once and reused by identity.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.world.FaceTransforms;
import com.obrolio.stellarascent.world.PhysicalCube;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.data.ModelData;

/**
 * A baked model rotated into a face basis.
 */
public final class FaceBakedModel extends BakedModelWrapper<BakedModel> {
	private final PhysicalCube.Face face;
	/**
	 * Per-thread cache keyed by model identity; each entry is an array indexed by face ordinal.
	 */
	private static final ThreadLocal<Map<BakedModel, FaceBakedModel[]>> MODELS = ThreadLocal.withInitial(IdentityHashMap::new);
	private final Map<BakedQuad, BakedQuad> quads = new IdentityHashMap<>();

	private FaceBakedModel(BakedModel original, PhysicalCube.Face face) {
		super(original);
		this.face = face;
	}

	public static BakedModel of(BakedModel original, PhysicalCube.Face face) {
		// The top face is the authoring basis, so its model needs no rotation and no wrapper.
		if (face == PhysicalCube.Face.TOP) return original;
		var perThread = MODELS.get();
		// bound the per-thread cache size.
		if (perThread.size() > 2048) perThread.clear();
		var faces = perThread.computeIfAbsent(original, ignored -> new FaceBakedModel[6]);
		// The slot is filled lazily, so repeated calls for the same model and face return the same
		// wrapper.
		if (faces[face.ordinal()] == null) faces[face.ordinal()] = new FaceBakedModel(original, face);
		return faces[face.ordinal()];
	}

	/**
	 * Inverts the face mapping by finding the direction that FaceTransforms.map carries onto the
	 * requested side. A null side passes through unchanged, and the method throws if no direction
	 * maps onto the side.
	 */
	private Direction source(Direction side) {
		if (side == null) return null;
		for (Direction source : Direction.values()) {
			if (FaceTransforms.map(face, source) == side) return source;
		}
		throw new IllegalArgumentException("Invalid face basis");
	}

	@Override
	public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random) {
		return rotate(originalModel.getQuads(state, source(side), random));
	}

	@Override
	public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random, ModelData data, RenderType renderType) {
		return rotate(originalModel.getQuads(state, source(side), random, data, renderType));
	}

	private List<BakedQuad> rotate(List<BakedQuad> originals) {
		if (originals.isEmpty()) return originals;
		// Caps the quad cache at 4096 entries by discarding it whole.
		if (quads.size() > 4096) quads.clear();
		var rotated = new ArrayList<BakedQuad>(originals.size());
		// Each source quad is rotated once and cached by identity. The copy takes the mapped
		// direction as its face and keeps the tint, sprite, shade and ambient occlusion.
		for (var quad : originals) rotated.add(quads.computeIfAbsent(quad, source -> new BakedQuad(
			FaceQuadRotation.rotate(source.getVertices(), FaceTransforms.basis(face),
				source.getDirection(), FaceTransforms.map(face, source.getDirection())),
			source.getTintIndex(), FaceTransforms.map(face, source.getDirection()), source.getSprite(), source.isShade(),
			source.hasAmbientOcclusion())));
		return rotated;
	}
}
