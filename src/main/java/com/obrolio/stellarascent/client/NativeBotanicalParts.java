/*
 * Turns a flora genome's donor blocks into a renderable plant assembled from vanilla block models.
 * build resolves each inherited locus to a block's baked quads, then add places pieces with a
 * scale, height offset and yaw, optionally cutting each sprite into stem, leaf or bloom regions
 * and registering the result as a standalone dynamic texture. While adding, the instance
 * accumulates a horizontal radius and vertical extent for bounds. render replays the pieces with
 * sway, folding and tint, and close must be called to release every generated texture.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.world.discovery.VanillaScans;
import com.obrolio.stellarascent.world.flora.FloraGenome;
import com.obrolio.stellarascent.world.genetics.BotanicalInheritance;
import com.obrolio.stellarascent.world.huge.AlienSurface;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.FlowerBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.neoforged.neoforge.client.model.data.ModelData;

final class NativeBotanicalParts implements AutoCloseable {
    enum Mask { FULL, STEM, LEAVES, BLOOM }
    private record Face(
        BakedQuad quad,
        BakedQuad reversed,
        float y,
        ResourceLocation texture
    ) {
        /**
         * Precomputes the reversed-winding copy once so render can pick it without allocating per
         * frame.
         */
        private Face(BakedQuad q, float y, ResourceLocation t) {
            this(q, reverse(q), y, t);
        }
    }
    // Flips the vertex winding so the quad stays visible under a mirrored transform.
    private static BakedQuad reverse(BakedQuad q) {
        // With vertices 0,1,2,3 the copy order is 0,3,2,1: the first vertex stays and the other
        // three reverse, which flips the facing while keeping the same corners.
        int[] v = q.getVertices();
        int[] out = v.clone();
        // Stride is the number of ints per vertex, inferred from four vertices per quad.
        int stride = v.length / 4;
        for (int i = 0; i < 4; i++)
            System.arraycopy(v, ((i == 0 ? 0 : (4 - i)) * stride),
                out, i * stride, stride);
        return new BakedQuad(out, q.getTintIndex(), q.getDirection(),
            q.getSprite(), q.isShade(), q.hasAmbientOcclusion());
    }
    private record Source(String id, BlockState state,
        boolean flower, float height, List<Face> faces) { }
    private record Piece(Source source, List<Face> faces,
        float scaleX, float scaleY, float y, float yaw, boolean bloom) { }
    private record Pixels(NativeImage image, int width, int height,
        int x0, int y0, int x1, int y1) {
        /**
         * True only when at least one opaque non-green pixel was found, since the scan starts from
         * the empty box x0 = width, x1 = -1.
         */
        boolean bloom() { return x1 >= x0 && y1 >= y0; }
    }

    private final List<Piece> pieces = new ArrayList<>();
    private final List<ResourceLocation> textures = new ArrayList<>();
    /**
     * Caches generated textures by sprite, tint flag, mask and centre donor so identical cutouts
     * share one registration.
     */
    private final Map<String, ResourceLocation> masked = new HashMap<>();
    private float minY = Float.POSITIVE_INFINITY;
    private float maxY = Float.NEGATIVE_INFINITY;
    /**
     * Largest horizontal distance of any placed vertex from the plant axis; yaw does not change
     * it.
     */
    private float radius;
    /**
     * Global counter giving each generated texture a unique path across all instances.
     */
    private static int serial;
    private final FloraGenome genome;
    private boolean hasBloom;
    /**
     * True only when every locus resolved to a usable block, so the native model can stand in for
     * the base plant.
     */
    final boolean replacesBase;
    private NativeBotanicalParts(FloraGenome g, boolean replace) {
        genome = g; replacesBase = replace;
    }

    static NativeBotanicalParts build(FloraGenome g) {
        // Returns null when there is nothing to build; callers must handle a null result.
        if (g.botanical().empty()) return null;
        LinkedHashMap<String, Source> sources = new LinkedHashMap<>();
        boolean complete = true;
        for (String locus : BotanicalInheritance.LOCI) {
            String id = g.botanical().source(locus);
            if (!sources.containsKey(id))
                sources.put(id, source(id, g.seed()));
            if (sources.get(id) == null) complete = false;
        }
        List<Source> actual = sources.values().stream()
            .filter(Objects::nonNull).toList();
        if (actual.isEmpty()) return null;
        NativeBotanicalParts out = new NativeBotanicalParts(g, complete);
        // Width is normalised so a spread of 0.65 gives scale 1.0; a spread of 0.2 gives 0.31,
        // clamped up to 0.45.
        float width = (float) Math.clamp(g.spread() / 0.65, 0.45, 2.0);
        float height = (float) Math.clamp(g.height(), 0.1, 16.0);
        if (complete) {
            Source architecture = sources.get(g.botanical().source("Architecture"));
            Source leaves = sources.get(g.botanical().source("Leaves"));
            Source petals = sources.get(g.botanical().source("Petals"));
            Source centre = sources.get(g.botanical().source("Centre"));
            // Without any flower donor, whole models of the architecture and leaf donors are
            // layered instead of cut into parts.
            if (actual.stream().noneMatch(Source::flower)) {
                LinkedHashSet<Source> donors = new LinkedHashSet<>();
                donors.add(architecture); donors.add(leaves);
                // When both loci name the same block, every resolved donor is used so the plant
                // still mixes more than one model.
                if (donors.size() == 1) donors.addAll(actual);
                // Scaling by the tallest donor makes that donor reach the genome height; each
                // further donor turns 0.65 rad more.
                float tallest = (float) donors.stream().mapToDouble(Source::height).max().orElse(1.0);
                int n = 0;
                for (Source s : donors)
                    out.add(s, Mask.FULL, null, width, height / tallest, 0, n++ * 0.65f);
            } else {
                out.add(architecture, architecture.flower ? Mask.STEM : Mask.FULL, null,
                    width, height / architecture.height, 0, 0);
                // Skips a second full copy when leaves and architecture are the same non-flower
                // block; a flower architecture only gave its stem, so its leaves are still needed.
                if (!leaves.id.equals(architecture.id) || architecture.flower)
                    out.add(leaves, leaves.flower ? Mask.LEAVES : Mask.FULL, null,
                        width, height / leaves.height, 0, 0);
                // Cannot throw here: this branch runs only when some resolved donor is a flower.
                Source bloom = petals.flower ? petals : centre.flower ? centre
                    : actual.stream().filter(Source::flower).findFirst().orElseThrow();
                out.add(bloom, Mask.BLOOM, centre.flower ? centre : null,
                    width, height / bloom.height, 0, 0);
                // The second bloom layer is 75% as wide and 90% as tall, raised by 10% of the
                // height and turned 0.35 rad so both layers show.
                if (g.has(FloraGenome.Trait.DOUBLE_BLOOM))
                    out.add(bloom, Mask.BLOOM,
                        centre.flower ? centre : null, width * 0.75f,
                        height * 0.9f / bloom.height, height * 0.10f, 0.35f);
            }
        } else
            for (Source s : actual)
                out.add(s, s.flower ? Mask.BLOOM : Mask.FULL, null, width * 0.60f,
                    height * 0.4f / s.height, height * 0.3f, 0);
        // Pieces can still be empty if every face was masked away; close releases any textures
        // already registered.
        if (out.pieces.isEmpty()) { out.close(); return null; }
        return out;
    }

    private static Source source(String id, long seed) {
        ResourceLocation key = ResourceLocation.tryParse(id);
        if (key == null || !BuiltInRegistries.BLOCK.containsKey(key)) return null;
        BlockState state = BuiltInRegistries.BLOCK.get(key).defaultBlockState();
        // Trees and blocks not drawn as a plain model cannot be reused as plant parts.
        if (VanillaScans.tree(state) || state.getRenderShape() != RenderShape.MODEL) return null;
        ArrayList<Face> list = new ArrayList<>();
        // Double plants contribute both halves, stacked with the upper half offset by one block.
        int h = state.getBlock() instanceof DoublePlantBlock ? 2 : 1;
        for (int y = 0; y < h; y++) {
            BlockState part = h == 2 ? state.setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, y == 0 ?
                DoubleBlockHalf.LOWER : DoubleBlockHalf.UPPER) : state;
            BakedModel model = Minecraft.getInstance().getBlockRenderer().getBlockModel(part);
            if (model == Minecraft.getInstance().getModelManager().getMissingModel()) return null;
            ArrayList<RenderType> layers = new ArrayList<>();
            // The null entry requests quads without a render type filter, in addition to the
            // model's own layers.
            layers.add(null);
            for (RenderType layer : model.getRenderTypes(part,
                    RandomSource.create(seed), ModelData.EMPTY))
                layers.add(layer);
            HashSet<String> seen = new HashSet<>();
            for (RenderType layer : layers)
                for (int f = 0; f < 7; f++)
                    for (BakedQuad q : model.getQuads(part,
                            f == 6 ? null : Direction.values()[f], RandomSource.create(seed),
                            ModelData.EMPTY, layer)) {
                        if (q.getSprite().contents().name().getPath().contains("missing")) return null;
                        // Quads returned by more than one layer or pass would repeat; the key over
                        // vertex data, sprite and tint index keeps each once.
                        String quadKey = Arrays.toString(q.getVertices())
                            + q.getSprite().contents().name() + q.getTintIndex();
                        if (seen.add(quadKey)) {
                            // Models above 8192 unique quads are rejected entirely rather than
                            // truncated.
                            if (list.size() >= 8192) return null;
                            list.add(new Face(q, y, TextureAtlas.LOCATION_BLOCKS));
                        }
                    }
        }
        return list.isEmpty() ? null : new Source(
            id, state, state.is(BlockTags.FLOWERS) || state.getBlock() instanceof FlowerBlock,
            h, List.copyOf(list));
    }

    private void add(Source source, Mask mask, Source centre,
                     float sx, float sy, float y, float yaw) {
        ArrayList<Face> faces = new ArrayList<>();
        Pixels centrePixels = null;
        // Uses the first centre face whose sprite has a non-green region as the core to
        // transplant.
        if (centre != null)
            for (Face f : centre.faces) {
                Pixels p = pixels(f.quad.getSprite());
                if (p.bloom()) { centrePixels = p; break; }
            }
        for (Face f : source.faces) {
            BakedQuad q = f.quad;
            ResourceLocation texture = TextureAtlas.LOCATION_BLOCKS;
            // Full pieces keep the shared block atlas unless variegation needs recoloured pixels.
            if (mask != Mask.FULL || genome.has(FloraGenome.Trait.VARIEGATED)) {
                TextureAtlasSprite sprite = q.getSprite();
                Pixels data = pixels(sprite);
                String key = sprite.contents().name() + "/" + q.isTinted()
                    + "/" + mask + "/" + (centre == null ? "" : centre.id);
                texture = masked.get(key);
                if (texture == null) {
                    NativeImage image = new NativeImage(data.width, data.height, true);
                    boolean visible = false;
                    for (int py = 0; py < data.height; py++)
                        for (int px = 0; px < data.width; px++) {
                            int pixel = data.image.getPixelRGBA(px, py);
                            // A tinted quad counts as foliage everywhere, since its colour comes
                            // from the tint rather than the texture.
                            boolean green = green(pixel) || q.isTinted();
                            // The central band is the stem column; on a 16-pixel sprite the half
                            // width is 1.76, selecting columns 6 to 9.
                            boolean central = Math.abs(px + 0.5 - data.width * .5)
                                <= Math.max(1.0, data.width * .11);
                            boolean keep = (pixel >>> 24) > 0 && switch (mask) {
                                case STEM -> green && central;
                                case LEAVES -> green && !central;
                                case BLOOM -> !green;
                                case FULL -> true;
                            };
                            int colour = keep ? pixel : 0;
                            // Transplant the centre donor's bloom core into the middle of this bloom.
                            if (mask == Mask.BLOOM && keep && centrePixels != null && data.bloom()) {
                                // The core box spans 19% of the bloom's width and 22% of its
                                // height around its centre, with half extents at least one pixel.
                                double cx = (data.x0 + data.x1) * .5, cy = (data.y0 + data.y1) * .5;
                                double rx = Math.max(1, (data.x1 - data.x0 + 1) * .19);
                                double ry = Math.max(1, (data.y1 - data.y0 + 1) * .22);
                                if (Math.abs(px - cx) <= rx && Math.abs(py - cy) <= ry) {
                                    double ccx = (centrePixels.x0 + centrePixels.x1) * .5;
                                    double ccy = (centrePixels.y0 + centrePixels.y1) * .5;
                                    double crx = Math.max(1, (centrePixels.x1 - centrePixels.x0 + 1) * .19);
                                    double cry = Math.max(1, (centrePixels.y1 - centrePixels.y0 + 1) * .22);
                                    // Maps the offset proportionally into the same box on the
                                    // centre sprite; for a bloom box 4..11 (centre 7.5, rx 1.52),
                                    // px 7 lands 0.33 of the way left of the donor centre.
                                    int xx = Math.clamp(Math.round(ccx + (px - cx) / rx * crx), 0, centrePixels.width - 1);
                                    int yy = Math.clamp(Math.round(ccy + (py - cy) / ry * cry), 0, centrePixels.height - 1);
                                    int donor = centrePixels.image.getPixelRGBA(xx, yy);
                                    // Only opaque non-green donor pixels replace the bloom, so the
                                    // core keeps the bloom's own edge.
                                    if ((donor >>> 24) > 0 && !green(donor)) colour = donor;
                                }
                            }
                            if ((colour >>> 24) > 0) {
                                // Reorders the low byte to the high byte and back again, to give
                                // AlienSurface.mix a 0xRRGGBB value; -1 marks no tint.
                                int rgb = ((colour & 255) << 16) | (colour & 0xff00) | ((colour >>> 16) & 255);
                                int tint = -1;
                                if (mask == Mask.BLOOM && genome.has(FloraGenome.Trait.NECTAR_GUIDES)
                                        && Math.floorMod(px + py / 2, 8) < 2)
                                    tint = genome.accent();
                                if (mask == Mask.BLOOM && genome.has(FloraGenome.Trait.SPECKLED_PETALS)
                                        && Math.floorMod((px / 2) * 7 + (py / 2) * 11, 19) < 3)
                                    tint = genome.accent();
                                if (mask != Mask.BLOOM && genome.has(FloraGenome.Trait.VARIEGATED)
                                        && (px < 2 || px >= data.width - 2 || Math.floorMod(px / 3 + py / 5, 9) == 0))
                                    tint = 0xe8e2ae;
                                if (tint != -1) {
                                    rgb = AlienSurface.mix(rgb, tint, .7);
                                    colour = (colour & 0xff000000) | ((rgb & 255) << 16)
                                        | (rgb & 0xff00) | ((rgb >>> 16) & 255);
                                }
                            }
                            image.setPixelRGBA(px, py, colour);
                            visible |= (colour >>> 24) > 0;
                        }
                    // A cutout with no visible pixel drops the face and is not cached, so the same
                    // key is rebuilt next time.
                    if (!visible) { image.close(); continue; }
                    texture = ResourceLocation.fromNamespaceAndPath(
                        "stellarascent", "generated/native_plant_" + serial++);
                    DynamicTexture dynamic = new DynamicTexture(image);
                    // Disables blur and mipmap filtering so the small pixel-art sprite stays
                    // crisp.
                    dynamic.setFilter(false, false);
                    Minecraft.getInstance().getTextureManager().register(texture, dynamic);
                    textures.add(texture); masked.put(key, texture);
                }
                // Remap atlas UVs to the 0..1 range of the standalone texture.
                int[] vertices = q.getVertices().clone();
                int stride = vertices.length / 4;
                for (int i = 0; i < 4; i++) {
                    vertices[i * stride + 4] = Float.floatToRawIntBits((Float.intBitsToFloat(vertices[i * stride + 4])
                        - sprite.getU0()) / (sprite.getU1() - sprite.getU0()));
                    vertices[i * stride + 5] = Float.floatToRawIntBits((Float.intBitsToFloat(vertices[i * stride + 5])
                        - sprite.getV0()) / (sprite.getV1() - sprite.getV0()));
                }
                q = new BakedQuad(vertices, q.getTintIndex(), q.getDirection(),
                    q.getSprite(), q.isShade(), q.hasAmbientOcclusion());
            }
            faces.add(new Face(q, f.y, texture));
            int[] v = q.getVertices(); int stride = v.length / 4;
            for (int i = 0; i < 4; i++) {
                // Model coordinates 0..1 are centred on 0.5 to match render's final translate,
                // then scaled like the piece.
                float x = (Float.intBitsToFloat(v[i * stride]) - .5f) * sx;
                float z = (Float.intBitsToFloat(v[i * stride + 2]) - .5f) * sx;
                // Vertex height adds the face's block half, then applies the piece scale and
                // offset, matching render's order.
                float yy = (Float.intBitsToFloat(v[i * stride + 1]) + f.y) * sy + y;
                radius = Math.max(radius, (float) Math.hypot(x, z));
                minY = Math.min(minY, yy); maxY = Math.max(maxY, yy);
            }
        }
        if (!faces.isEmpty()) {
            // Bloom pieces are recorded even when only their geometry, not colour, changed.
            hasBloom |= mask == Mask.BLOOM;
            pieces.add(new Piece(source, List.copyOf(faces), sx, sy, y, yaw, mask == Mask.BLOOM));
        }
    }

    private static Pixels pixels(TextureAtlasSprite sprite) {
        NativeImage data = sprite.contents().byMipLevel[0];
        int w = sprite.contents().width();
        int h = sprite.contents().height();
        // Counts only pixels above half opacity that are not green, so the box bounds the petals
        // or bloom.
        int x0 = w, y0 = h, x1 = -1, y1 = -1;
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int p = data.getPixelRGBA(x, y);
                if ((p >>> 24) > 128 && !green(p)) {
                    x0 = Math.min(x0, x); y0 = Math.min(y0, y);
                    x1 = Math.max(x1, x); y1 = Math.max(y1, y);
                }
            }
        return new Pixels(data, w, h, x0, y0, x1, y1);
    }
    private static boolean green(int p) {
        int r = p & 255, g = (p >>> 8) & 255, b = (p >>> 16) & 255;
        // Green means the green channel beats red by 12% and blue by 10%, reading red from the low
        // byte.
        return g > r * 1.12 && g > b * 1.10;
    }
    float[] bounds() {
        // Returns width as diameter, height, and vertical centre, each size at least 0.05.
        return new float[] { Math.max(.05f, radius * 2f),
            Math.max(.05f, maxY - minY), (minY + maxY) * .5f };
    }
    Set<String> donors() {
        HashSet<String> out = new HashSet<>();
        for (Piece p : pieces) out.add(p.source.id);
        return Set.copyOf(out);
    }
    Set<String> sprites() {
        HashSet<String> out = new HashSet<>();
        for (Piece p : pieces) for (Face f : p.faces)
            out.add(f.quad.getSprite().contents().name().toString());
        return out;
    }
    /**
     * True when no piece needed a generated texture, so every face draws from the block atlas.
     */
    boolean originalAtlasOnly() { return textures.isEmpty(); }
    int faceCount() { return pieces.stream().mapToInt(p -> p.faces.size()).sum(); }
    void render(FloraGenome g, PoseStack pose, MultiBufferSource buffers,
                int light, int overlay, float closure, double time,
                BlockPos pos, int highlight) {
        Minecraft mc = Minecraft.getInstance();
        int index = 0;
        for (Piece p : pieces) {
            pose.pushPose();
            pose.translate(0, p.y, 0);
            pose.mulPose(Axis.YP.rotation(p.yaw));
            // Touch-fold plants narrow their foliage by up to 65% at full closure; blooms narrow
            // by up to 55% whatever the traits.
            float fold = !p.bloom && g.has(FloraGenome.Trait.TOUCH_FOLD)
                ? 1f - closure * .65f : (p.bloom ? 1f - closure * .55f : 1f);
            // Sway is a slow sine of at most 0.018 rad; without a bloom each piece gets a phase
            // 0.8 further on so they move apart.
            pose.mulPose(Axis.ZP.rotation((float) Math.sin(time * .028 + (hasBloom ? .0 : index++ * .8)) * .018f));
            pose.scale(p.scaleX * fold, p.scaleY, p.scaleX * fold);
            // Centres the 0..1 block model on the piece axis after scaling, so yaw and fold pivot
            // around the middle.
            pose.translate(-.5, 0, -.5);
            int tint = -1;
            // A negative determinant means the scale mirrors geometry, which would turn faces
            // inside out without the reversed winding.
            boolean mirrored = pose.last().pose().determinant() < 0;
            for (Face f : p.faces) {
                BakedQuad q = mirrored ? f.reversed : f.quad;
                if (q.isTinted() && tint == -1)
                    tint = mc.getBlockColors().getColor(p.source.state, mc.level, pos, q.getTintIndex());
                // A highlight colour other than -1 overrides tint and texture colour for every
                // face.
                int c = highlight != -1 ? highlight : q.isTinted() ? tint : 0xffffff;
                pose.pushPose();
                pose.translate(0, f.y, 0);
                RenderType type = RenderType.entityCutout(f.texture);
                buffers.getBuffer(type).putBulkData(pose.last(), q,
                    ((c >> 16) & 255) / 255f, ((c >> 8) & 255) / 255f,
                    (c & 255) / 255f, 1f, light, overlay);
                pose.popPose();
            }
            pose.popPose();
        }
    }
    @Override public void close() {
        // Releases only textures this instance generated; clearing the list makes a repeated close
        // do nothing.
        for (ResourceLocation id : textures)
            Minecraft.getInstance().getTextureManager().release(id);
        textures.clear();
    }
}
