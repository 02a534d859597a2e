/*
 * Wraps the baked model of each block state carrying the furniture mount property so its quads
 * turn about the block centre by that state's orientation quaternion. A request for one side maps
 * the side back through the inverse rotation, fetches the original quads stored there, then
 * rotates each quad's positions and normals, relabels its face and reorders its vertices; rotated
 * quads are cached per source quad.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.world.FurnitureOrientation;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.FaceInfo;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/** Wraps the baked models of mountable blocks so their quads follow the mount orientation. */
@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class FurnitureModels {
    @SubscribeEvent
    public static void bake(ModelEvent.ModifyBakingResult event) {
        // Blocks are chosen by their default state having MOUNT; every one of their states then
        // gets its own wrapper, and states without a baked model entry are skipped.
        for (var block : BuiltInRegistries.BLOCK) {
            if (!block.defaultBlockState().hasProperty(FurnitureOrientation.MOUNT))
                continue;
            for (var state : block.getStateDefinition().getPossibleStates()) {
                var location = BlockModelShaper.stateToModelLocation(state);
                var original = event.getModels().get(location);
                if (original != null)
                    event.getModels().put(location, new Model(original, FurnitureOrientation.rotation(state)));
            }
        }
    }

    static final class Model extends BakedModelWrapper<BakedModel> {
        private final Quaterniond q, inverse;
        private final Map<BakedQuad, BakedQuad> cache = new ConcurrentHashMap<>();

        Model(BakedModel original, Quaterniond rotation) {
            super(original);
            q = rotation;
            // Copying before conjugate() leaves q unchanged, since JOML conjugates in place; the
            // conjugate serves as the inverse of a unit quaternion.
            inverse = new Quaterniond(q).conjugate();
        }

        private Direction source(Direction side) {
            // A null side asks for the quads not culled to any face, so it passes through
            // unchanged.
            return side == null ? null : FurnitureOrientation.map(inverse, side);
        }

        @Override
        public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random) {
            return transform(originalModel.getQuads(state, source(side), random));
        }

        @Override
        public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random,
                ModelData data, RenderType type) {
            return transform(originalModel.getQuads(state, source(side), random, data, type));
        }

        private List<BakedQuad> transform(List<BakedQuad> quads) {
            return quads.stream().map(quad -> cache.computeIfAbsent(quad, this::rotate)).toList();
        }

        private BakedQuad rotate(BakedQuad quad) {
            var original = quad.getVertices();
            var rotated = original.clone();
            // Quads have four vertices, so stride is the ints per vertex; ints 0 to 2 hold the
            // position floats and int 7 the packed normal.
            int stride = original.length / 4;
            for (int i = 0; i < 4; i++) {
                int at = i * stride;
                // Positions are moved so the block centre is the origin, rotated, then moved back;
                // a corner at (1, 0, 0) is rotated as (0.5, -0.5, -0.5).
                var v = q.transform(new Vector3d(
                        Float.intBitsToFloat(original[at]) - 0.5,
                        Float.intBitsToFloat(original[at + 1]) - 0.5,
                        Float.intBitsToFloat(original[at + 2]) - 0.5));
                rotated[at] = Float.floatToRawIntBits((float) (v.x + 0.5));
                rotated[at + 1] = Float.floatToRawIntBits((float) (v.y + 0.5));
                rotated[at + 2] = Float.floatToRawIntBits((float) (v.z + 0.5));
                // The normal's low three bytes are signed x, y and z; they are rotated, rounded
                // and written back while the top byte is kept.
                int n = original[at + 7];
                q.transform(v.set((byte) n, (byte) (n >> 8), (byte) (n >> 16)));
                rotated[at + 7] = (n & 0xff00_0000) | ((int) Math.round(v.x) & 0xff)
                        | (((int) Math.round(v.y) & 0xff) << 8)
                        | (((int) Math.round(v.z) & 0xff) << 16);
            }
            var to = FurnitureOrientation.map(q, quad.getDirection());
            // Where the source face's first canonical FaceInfo corner lands after rotation decides
            // which canonical corner of the target face it matches.
            var face = FaceInfo.fromFacing(quad.getDirection()).getVertexInfo(0);
            var corner = q.transform(new Vector3d(coord(face.xFace) - 0.5, coord(face.yFace) - 0.5,
                    coord(face.zFace) - 0.5)).add(0.5, 0.5, 0.5);
            int shift = 0;
            for (int i = 0; i < 4; i++) {
                var d = FaceInfo.fromFacing(to).getVertexInfo(i);
                if (corner.distanceSquared(coord(d.xFace), coord(d.yFace), coord(d.zFace)) < 1.0e-8) {
                    shift = i;
                    break;
                }
            }
            var ordered = new int[rotated.length];
            // Vertex i moves to slot (i + shift) mod 4; with shift 2, vertex 0 goes to slot 2 and
            // vertex 2 wraps to slot 0. If no corner matched, shift stays 0 and the order is kept.
            for (int i = 0; i < 4; i++)
                System.arraycopy(rotated, i * stride, ordered, ((i + shift) % 4) * stride, stride);
            return new BakedQuad(ordered, quad.getTintIndex(), to, quad.getSprite(), quad.isShade(),
                    quad.hasAmbientOcclusion());
        }

        private int coord(int face) {
            // Turns a FaceInfo axis constant, a 3D direction value, into a unit-cube coordinate: 1
            // on the positive side, 0 on the negative.
            return Direction.from3DDataValue(face).getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1 : 0;
        }
    }
}
