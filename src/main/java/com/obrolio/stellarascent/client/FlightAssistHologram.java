/*
 * Draws, on the client, a hologram above each flight assist device that is guiding: a shrunken
 * copy of the non-air blocks near the device on its sub-level, a target marker placed along the
 * guidance direction, and five text lines of telemetry. The static register hooks this renderer to
 * the device's block entity type. render turns the pose into the device's mounted orientation and
 * calls preview, which resets the counters, then draws the hull, the target and the text in that
 * order. The counters and the readout list are instance fields that each preview overwrites, so
 * they only describe the latest drawing.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.world.AstralFlightAssistBlockEntity;
import com.obrolio.stellarascent.world.ModBlocks;
import com.obrolio.stellarascent.world.MountableDeviceBlock;
import com.obrolio.stellarascent.world.huge.CubeSurface;
import com.obrolio.stellarascent.world.huge.PlanetAtlasLayout;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * The flight assist's hologram while it guides: a miniature of the craft's hull (one small cube
 * per block, within 12 blocks of the device), the target as a cube out along the guidance
 * direction (a planet as a cube textured from its surveyed surface atlas), and five telemetry
 * lines. The counts of the last drawing are kept for checks.
 */
@EventBusSubscriber(modid = "stellarascent", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class FlightAssistHologram implements BlockEntityRenderer<AstralFlightAssistBlockEntity> {
    /** Hull blocks further than this from the device are left out of the miniature. */
    private static final int REACH = 12;
    /**
     * Caps the hull cubes per drawing; once renderedCells reaches it the scan in hull returns, so
     * a large craft shows at most 4096 cubes.
     */
    private static final int MAX_CELLS = 4096;

    /** Planet targets are a cube of 16 x 16 cells per face, textured from the surveyed surface atlas. */
    private static final int PLANET_CELLS = 16;

    /**
     * For a plain target box the target face count is 6; for a textured planet it is one per cell,
     * 256 per cube face, and the textured count stays 0 when no atlas was used.
     */
    private int renderedCells, renderedTargetFaces, renderedTexturedFaces;
    private List<String> readouts = List.of();

    public FlightAssistHologram(BlockEntityRendererProvider.Context context) {
    }

    @SubscribeEvent
    public static void register(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(ModBlocks.ASTRAL_FLIGHT_ASSIST_ENTITY.get(), FlightAssistHologram::new);
    }

    /**
     * Each accessor returns the value from the most recent preview call, or 0 and an empty list
     * before the first one.
     */
    int renderedCells() { return renderedCells; }
    int renderedTargetFaces() { return renderedTargetFaces; }
    int renderedTexturedFaces() { return renderedTexturedFaces; }
    List<String> readouts() { return readouts; }

    @Override
    public void render(AstralFlightAssistBlockEntity be, float partialTick, PoseStack pose, MultiBufferSource buffers,
            int light, int overlay) {
        // Nothing is drawn while not guiding, and the counters and readouts then keep the values
        // from the last drawing.
        if (!be.assisting()) return;
        pose.pushPose();
        // Turning about the block centre (translate in, rotate, translate back) keeps the device
        // block in place while the hologram follows how the device is mounted.
        pose.translate(0.5, 0.5, 0.5);
        pose.mulPose(MountableDeviceBlock.rotation(be.getBlockState(), false));
        pose.translate(-0.5, -0.5, -0.5);
        // An identity view applies no rotation to the text, so here it stays in the device's
        // rotated frame.
        preview(be, partialTick, pose, buffers, new Quaternionf());
        pose.popPose();
    }

    /**
     * Draws the hologram in the current pose, one block above its origin; view turns the text to
     * face the viewer.
     */
    void preview(AstralFlightAssistBlockEntity be, float partialTick, PoseStack pose, MultiBufferSource buffers, Quaternionf view) {
        // Zeroed first so the counts describe only this call.
        renderedCells = 0;
        renderedTargetFaces = 0;
        renderedTexturedFaces = 0;
        // The hull cubes and a plain target box share this one untextured quad buffer.
        VertexConsumer quads = buffers.getBuffer(RenderType.debugQuads());
        pose.pushPose();
        // The hologram origin sits at the block's horizontal centre, 1.05 blocks up, just above
        // its top face.
        pose.translate(0.5, 1.05, 0.5);
        hull(be, pose.last().pose(), quads);
        // The target sits 0.7 blocks out along the guidance direction, sized by how close it is.
        var axis = be.direction();
        double progress = be.progress(partialTick);
        // A half-extent: progress 0 gives 0.06 (0.12 across), progress 0.5 gives 0.12 and progress
        // 1 gives 0.18.
        float size = (float) (0.06 + 0.12 * progress);
        float tx = (float) (axis.x * 0.7), ty = (float) (axis.y * 0.7), tz = (float) (axis.z * 0.7);
        // A textured planet needs the kind "planet", a non-negative preview index and a non-null
        // atlas; any miss falls back to the coloured box.
        ResourceLocation atlas = be.targetKind().equals("planet") && be.previewPlanet() >= 0
                ? PlanetTerrainAtlas.hologram(be.previewPlanet()) : null;
        if (atlas != null) {
            // The planet gets its own render type keyed by the atlas texture, and receives the
            // whole PoseStack because its normals are written through pose.last().
            renderedTexturedFaces = planet(pose, buffers.getBuffer(RenderType.entityCutoutNoCull(atlas)), tx, ty, tz, size);
            renderedTargetFaces += renderedTexturedFaces;
        } else renderedTargetFaces += cube(pose.last().pose(), quads, tx - size, ty - size, tz - size, tx + size, ty + size, tz + size,
                targetColor(be.targetKind()));
        // Stored as an unmodifiable copy, so a list handed out by readouts() is never changed by a
        // later call; each preview replaces it.
        readouts = List.copyOf(lines(be));
        Font font = Minecraft.getInstance().font;
        // The text floats 0.75 above the hologram origin; the conjugate undoes the view rotation,
        // and the negative y scale flips the font's downward y axis to point up.
        pose.translate(0.0, 0.75, 0.0);
        pose.mulPose(new Quaternionf(view).conjugate());
        pose.scale(0.008f, -0.008f, 0.008f);
        for (int i = 0; i < readouts.size(); i++) {
            String text = readouts.get(i);
            // Lines are 10 font units apart starting at -25, so five lines run from -25 to 15
            // around the text origin; each is centred on its own width, and the first, naming the
            // target, is brighter.
            font.drawInBatch(text, -font.width(text) / 2.0f, i * 10 - 25, i == 0 ? 0xFF91FFF3 : 0xFFB4D3DC, false,
                    pose.last().pose(), buffers, Font.DisplayMode.NORMAL, 0, LightTexture.FULL_BRIGHT);
        }
        // Restores the pose pushed at the start of preview, taking the text rotation and scale
        // with it.
        pose.popPose();
    }

    /** One cube per hull block near the device, shrunk to fit a block. */
    private void hull(AstralFlightAssistBlockEntity be, Matrix4f matrix, VertexConsumer quads) {
        Level level = be.getLevel();
        // Without a level no hull cube is drawn and renderedCells stays 0.
        if (level == null) return;
        BlockPos origin = be.getBlockPos();
        SubLevel ship = Sable.HELPER.getContaining(be);
        // The 25 block span from -12 to +12 is fitted into one block, so each cell is 1/25 = 0.04
        // across.
        float scale = 1.0f / (2 * REACH + 1);
        // Outside any sub-level a single cube at the origin stands for the device alone.
        if (ship == null) {
            renderedCells++;
            cube(matrix, quads, -scale / 2, -scale / 2, -scale / 2, scale / 2, scale / 2, scale / 2, 0x9066E0FF);
            return;
        }
        // The scan covers the overlap of the plot's bounding box with the 25 x 25 x 25 cube around
        // the device, at most 15,625 positions.
        var box = ship.getPlot().getBoundingBox();
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int x = Math.max(box.minX(), origin.getX() - REACH); x <= Math.min(box.maxX(), origin.getX() + REACH); x++)
            for (int y = Math.max(box.minY(), origin.getY() - REACH); y <= Math.min(box.maxY(), origin.getY() + REACH); y++)
                for (int z = Math.max(box.minZ(), origin.getZ() - REACH); z <= Math.min(box.maxZ(), origin.getZ() + REACH); z++) {
                    // The cap is checked before the air test, so the scan ends as soon as 4096
                    // cubes have been drawn.
                    if (renderedCells >= MAX_CELLS) return;
                    if (level.getBlockState(at.set(x, y, z)).isAir()) continue;
                    float cx = (x - origin.getX()) * scale, cy = (y - origin.getY()) * scale, cz = (z - origin.getZ()) * scale;
                    // A half size of 0.45 of a cell leaves a gap of a tenth of a cell between
                    // neighbouring cubes.
                    float half = scale * 0.45f;
                    cube(matrix, quads, cx - half, cy - half, cz - half, cx + half, cy + half, cz + half,
                            at.equals(origin) ? 0xC0FFD36B : 0x9066E0FF);
                    renderedCells++;
                }
    }

    private static List<String> lines(AstralFlightAssistBlockEntity be) {
        List<String> lines = new ArrayList<>(5);
        lines.add(be.targetKind().toUpperCase(Locale.ROOT) + " " + be.targetName());
        lines.add(String.format(Locale.ROOT, "RANGE %.0f m  LEFT %.0f m", be.distance(), be.remaining()));
        lines.add(String.format(Locale.ROOT, "CLOSING %.1f m/s  SPEED %.1f m/s", be.closing(), be.speed()));
        // An infinite or NaN time shows "ETA --" instead of a formatted number.
        lines.add(Double.isFinite(be.etaSeconds()) ? String.format(Locale.ROOT, "ETA %.0f s", be.etaSeconds()) : "ETA --");
        lines.add(String.format(Locale.ROOT, "HDG %.0f  PITCH %.0f", be.heading(), be.pitch()));
        return lines;
    }

    /**
     * Colours are packed ARGB; any kind not listed gets the same amber as the device's own hull
     * cell.
     */
    private static int targetColor(String kind) {
        return switch (kind) {
            case "planet" -> 0xC050C878;
            case "comet" -> 0xC0B4E6FF;
            case "black hole" -> 0xE0201028;
            case "beacon" -> 0xC035D8FF;
            default -> 0xC0FFD36B;
        };
    }

    /** A cube of PLANET_CELLS² textured cells per face around (x, y, z); returns the cell count. */
    private static int planet(PoseStack pose, VertexConsumer out, float x, float y, float z, float size) {
        int cells = 0;
        for (CubeSurface.Face face : CubeSurface.Face.values()) {
            // The face-local y axis in body space, which is the direction the vertices below are
            // pushed out along by 0.5.
            Vector3d normal = face.toBody(0, 1, 0);
            for (int a = 0; a < PLANET_CELLS; a++) for (int b = 0; b < PLANET_CELLS; b++) {
                float[][] corners = {{a, b}, {a, b + 1}, {a + 1, b + 1}, {a + 1, b}};
                for (float[] corner : corners) {
                    float fu = corner[0] / PLANET_CELLS, fv = corner[1] / PLANET_CELLS;
                    // Each corner fraction in [0, 1] is shifted to [-0.5, 0.5] on the face-local
                    // plane y = 0.5 and scaled by 2 × size, so the cube spans ±size like the plain
                    // box; with size 0.12 the corners lie at ±0.12.
                    Vector3d p = face.toBody(fu - .5, .5, fv - .5).mul(2.0 * size);
                    // PlanetAtlasLayout maps each face index and fraction to atlas coordinates, so
                    // every cube face samples its own region of the atlas.
                    out.addVertex(pose.last().pose(), x + (float) p.x, y + (float) p.y, z + (float) p.z)
                            .setColor(255, 255, 255, 220)
                            .setUv(PlanetAtlasLayout.u(face.ordinal(), fu), PlanetAtlasLayout.v(face.ordinal(), fv))
                            .setOverlay(OverlayTexture.NO_OVERLAY).setLight(LightTexture.FULL_BRIGHT)
                            .setNormal(pose.last(), (float) normal.x, (float) normal.y, (float) normal.z);
                }
                cells++;
            }
        }
        return cells;
    }

    /** Six faces of an axis-aligned box; returns the face count. */
    private static int cube(Matrix4f m, VertexConsumer quads, float x0, float y0, float z0, float x1, float y1, float z1, int color) {
        Vector3f[] c = {new Vector3f(x0, y0, z0), new Vector3f(x1, y0, z0), new Vector3f(x1, y1, z0), new Vector3f(x0, y1, z0),
                new Vector3f(x0, y0, z1), new Vector3f(x1, y0, z1), new Vector3f(x1, y1, z1), new Vector3f(x0, y1, z1)};
        // Corners are numbered 0 to 3 around the z0 end and 4 to 7 the same way at z1; the rows
        // give the z0, z1, x0, x1, y0 and y1 faces.
        int[][] faces = {{0, 3, 2, 1}, {4, 5, 6, 7}, {0, 4, 7, 3}, {1, 2, 6, 5}, {0, 1, 5, 4}, {3, 7, 6, 2}};
        for (int[] face : faces)
            for (int i : face) quads.addVertex(m, c[i].x, c[i].y, c[i].z).setColor(color);
        return faces.length;
    }
}
