package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.world.FaceOrientation;

import net.minecraft.client.renderer.FaceInfo;
import net.minecraft.core.Direction;

/** Rotates a packed baked quad by one of the six exact block-face orientations. */
public final class FaceQuadRotation {
	private FaceQuadRotation() {}

	public static int[] rotate(int[] source, FaceOrientation basis, Direction sourceFace, Direction targetFace) {
		// The rotated quad's first vertex may not be the one the target facing's FaceInfo expects
		// first. Ambient occlusion and lighting index corners in that order.
		int[] rotated = rotate(source, basis);
		// Reorder the vertices so that the corner which was first on the source facing, once
		// transformed, starts the four-vertex cycle at its position on the target facing.
		FaceInfo.VertexInfo base = FaceInfo.fromFacing(sourceFace).getVertexInfo(0);
		double sx = coordinate(base.xFace) - 0.5;
		double sy = coordinate(base.yFace) - 0.5;
		double sz = coordinate(base.zFace) - 0.5;
		int offset = 0;
		for (int i = 0; i < 4; i++) {
			FaceInfo.VertexInfo candidate = FaceInfo.fromFacing(targetFace).getVertexInfo(i);
			// Exact double comparison works because both sides are corner coordinates of 0 or 1,
			// and the basis maps ±0.5 onto ±0.5.
			if (basis.x(sx, sy, sz) + 0.5 == coordinate(candidate.xFace)
				&& basis.y(sx, sy, sz) + 0.5 == coordinate(candidate.yFace)
				&& basis.z(sx, sy, sz) + 0.5 == coordinate(candidate.zFace)) {
				offset = i;
				break;
			}
		}
		// If no candidate matches, offset stays 0 and the rotated order is kept unchanged.
		if (offset == 0) return rotated;
		int[] assigned = new int[source.length];
		// Each vertex takes a quarter of the array. Indexing up to i + 7 below needs at least 8
		// ints per vertex.
		int packedVertex = source.length / 4;
		for (int vertex = 0; vertex < 4; vertex++) {
			// Vertex k moves to slot (k + offset) mod 4. For example, with offset 1, vertex 3
			// lands in slot 0.
			System.arraycopy(rotated, vertex * packedVertex, assigned, ((vertex + offset) % 4) * packedVertex, packedVertex);
		}
		return assigned;
	}

	private static int coordinate(int axis) {
		// Maps a FaceInfo axis constant to a cube corner coordinate: the positive end is 1 and the
		// negative end is 0.
		return Direction.from3DDataValue(axis).getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1 : 0;
	}

	/**
	 * Converts vertices authored along world-up into the requested face basis. Positions are
	 * rotated about the block center, and the packed normal bytes at offset 7 are rotated too.
	 */
	public static int[] rotate(int[] source, FaceOrientation basis) {
		int[] rotated = source.clone();
		int packedVertex = source.length / 4;
		for (int vertex = 0; vertex < 4; vertex++) {
			int i = vertex * packedVertex;
			// Positions are shifted to the block centre (-0.5..0.5) so the basis rotates about it,
			// then shifted back.
			double x = Float.intBitsToFloat(source[i]) - 0.5;
			double y = Float.intBitsToFloat(source[i + 1]) - 0.5;
			double z = Float.intBitsToFloat(source[i + 2]) - 0.5;
			rotated[i] = Float.floatToRawIntBits((float) (basis.x(x, y, z) + 0.5));
			rotated[i + 1] = Float.floatToRawIntBits((float) (basis.y(x, y, z) + 0.5));
			rotated[i + 2] = Float.floatToRawIntBits((float) (basis.z(x, y, z) + 0.5));

			int normal = source[i + 7];
			// The normal packs signed bytes for x, y and z in the low three bytes. Casting to byte
			// restores the sign, and the top byte is kept as is.
			int nx = (byte) normal, ny = (byte) (normal >> 8), nz = (byte) (normal >> 16);
			rotated[i + 7] = (normal & 0xFF000000)
				| ((int) basis.x(nx, ny, nz) & 0xFF)
				| (((int) basis.y(nx, ny, nz) & 0xFF) << 8)
				| (((int) basis.z(nx, ny, nz) & 0xFF) << 16);
		}
		return rotated;
	}
}
