/*
 * Draws a tutorial readout panel over Ponder scenes and a small screen inside the scene world.
 * Scene code stores a mode, a phase and a number through set or the fields. Each frame, render
 * picks a layout from mode and phase, scales it to fit the UI and places it in the caption dock's
 * readout slot. A pig is created on first use and shared by the scan and camera layouts: tick
 * advances its clock and walk animation, and renderLast draws it in the world on a screen quad
 * when mode is "camera".
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.world.ModItems;
import com.obrolio.stellarascent.world.SatelliteVisuals;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Locale;
import java.util.Set;

import net.createmod.ponder.api.element.PonderOverlayElement;
import net.createmod.ponder.api.element.PonderSceneElement;
import net.createmod.ponder.api.level.PonderLevel;
import net.createmod.ponder.foundation.PonderScene;
import net.createmod.ponder.foundation.element.PonderElementBase;
import net.createmod.ponder.foundation.ui.PonderUI;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Serves as both an overlay (render draws the panel) and a scene element (tick runs the pig's
 * animation, renderLast draws in the world); the fields are package-visible, so scene code can
 * write them directly instead of calling set.
 */
final class PonderReadout extends PonderElementBase implements PonderOverlayElement, PonderSceneElement {
    /**
     * An empty mode hides the panel entirely. Any other mode is used both in the switch and in
     * translation keys.
     */
    String mode = "";
    String phase = "";
    /**
     * Meaning depends on mode: a 0..1 fraction for most bars, a distance in blocks for the beacon
     * layouts, a bearing in degrees for the compass, and a zoom factor for the scope.
     */
    double value;
    /**
     * Created on the first tick or render; if creation fails it stays null, and every use checks
     * for that.
     */
    private Pig portrait;
    /**
     * Opaque ARGB colours shared by the layouts.
     */
    private static final int INK = 0xFF071720, CYAN = 0xFF83E6EB, GOLD = 0xFFECC477, DIM = 0xFF80A1B0;

    PonderReadout() {
        setVisible(true);
    }

    /**
     * No checking is done: an unknown phase just yields a translation key built from it, and an
     * unknown mode draws only the frame and header.
     */
    void set(String mode, String phase, double value) {
        this.mode = mode;
        this.phase = phase;
        this.value = value;
    }

    @Override
    public void render(PonderScene scene, PonderUI ui, GuiGraphics g, float partial) {
        if (mode.isEmpty())
            return;
        Minecraft mc = Minecraft.getInstance();
        // The panel is laid out for a 640x360 design size and only ever shrinks. For a 480x360 UI,
        // fit is min(0.75, 1) = 0.75.
        float fit = Math.min(1f, Math.min(ui.width / 640f, ui.height / 360f));
        var dock = PonderCaptionLayout.layout(ui.width, ui.height, 10);
        if (!dock.showReadout())
            return;
        // Dock coordinates are real pixels, so they are divided by fit before scaling. For a dock
        // x of 300 at fit 0.75, x becomes 400, which the scale maps back to 300.
        int x = (int) (dock.readout().x() / fit), y = (int) (dock.readout().y() / fit);
        g.pose().pushPose();
        g.pose().scale(fit, fit, 1);
        // The z offset lifts the panel above the scene content drawn beneath it.
        g.pose().translate(0, 0, 400);
        // The panel is 178 by 105 design units with a 3-unit gold stripe down its left edge; tx
        // and ty mark the body area below the divider line.
        g.fill(x, y, x + 178, y + 105, INK);
        g.renderOutline(x, y, 178, 105, 0xFF476C7B);
        g.fill(x, y, x + 3, y + 105, GOLD);
        label(g, "gui.stellarascent.ponder." + mode, x + 10, y + 8, GOLD);
        label(g, "gui.stellarascent.ponder.example", x + 10, y + 21, DIM);
        g.fill(x + 9, y + 33, x + 169, y + 34, 0xFF31505F);
        int tx = x + 10, ty = y + 40;
        switch (mode) {
            case "equipment" -> {
                // Equipment phases are shown as literal text, not translation keys; a negative
                // value hides the progress bar.
                g.drawWordWrap(mc.font, Component.literal(phase), tx, ty, 152, CYAN);
                if (value >= 0)
                    bar(g, tx, ty + 42, 152, value, GOLD);
            }
            case "trailer" -> {
                label(g, "gui.stellarascent.ponder.trailer_" + phase, tx, ty, CYAN);
                if (phase.equals("colour")) {
                    g.fill(tx, ty + 21, tx + 45, ty + 50, 0xFFE04CFF);
                    text(g, "#E04CFF", tx + 54, ty + 27, GOLD);
                } else if (phase.equals("slow") || phase.equals("fast")) {
                    text(g, phase.equals("slow") ? "Slow: short trail" : "Fast: long trail", tx, ty + 20, GOLD);
                    // The trail bar is full when value reaches 3.
                    bar(g, tx, ty + 42, 152, value / 3, 0xFFE04CFF);
                } else
                    label(g, "gui.stellarascent.ponder.trailer_" + phase + "_detail", tx, ty + 20, DIM);
            }
            case "antimatter_bomb" -> {
                if (phase.equals("recipe")) {
                    for (int row = 0; row < 3; row++)
                        for (int col = 0; col < 3; col++) {
                            g.fill(tx + col * 18, ty + row * 18, tx + col * 18 + 17,
                                    ty + row * 18 + 17, 0xFF233642);
                            // The XOR is true when exactly one of row and column is the middle.
                            // The four edge-centre slots therefore hold antimatter, the centre
                            // holds TNT and the corners stay empty.
                            if (row == 1 && col == 1)
                                g.renderItem(Items.TNT.getDefaultInstance(), tx + col * 18,
                                        ty + row * 18);
                            else if (row == 1 ^ col == 1)
                                g.renderItem(ModItems.ANTIMATTER.get().getDefaultInstance(),
                                        tx + col * 18, ty + row * 18);
                        }
                    // The result item sits to the right of the grid, level with its middle row.
                    g.renderItem(ModItems.ANTIMATTER_BOMB.get().getDefaultInstance(), tx + 90,
                            ty + 18);
                } else if (Set.of("ship", "rock", "moon", "planet", "star").contains(phase)) {
                    label(g, "gui.stellarascent.ponder.bomb_target_" + phase, tx, ty, CYAN);
                    label(g, "gui.stellarascent.ponder.bomb_equal_impulse", tx, ty + 17, DIM);
                    label(g, "gui.stellarascent.ponder.bomb_inertia", tx, ty + 32, GOLD);
                    bar(g, tx, ty + 48, 152, value, 0xFFB775FF);
                } else {
                    label(g, "gui.stellarascent.ponder.bomb_" + phase, tx, ty, CYAN);
                    label(g, "gui.stellarascent.ponder.bomb_" + phase + "_detail", tx, ty + 18, DIM);
                    // The %,.0f format groups thousands with no decimals, so 12500 prints as
                    // "12,500 charges".
                    if (phase.equals("payload") || phase.equals("mass"))
                        text(g, String.format(Locale.ROOT, "%,.0f charges", value), tx, ty + 38,
                                GOLD);
                }
            }
            case "astral_beacon" -> {
                if (phase.equals("overview")) {
                    label(g, "gui.stellarascent.ponder.beacon_purpose", tx, ty, CYAN);
                    label(g, "gui.stellarascent.ponder.beacon_unpowered", tx, ty + 18, DIM);
                } else if (phase.equals("setup")) {
                    label(g, "gui.stellarascent.ponder.home", tx, ty, CYAN);
                    label(g, "gui.stellarascent.ponder.beacon_colour", tx, ty + 15, DIM);
                    g.fill(tx + 97, ty + 15, tx + 152, ty + 26, 0xFFCC00FF);
                    label(g, "gui.stellarascent.ponder.beacon_save", tx, ty + 34, GOLD);
                } else if (phase.equals("powered")) {
                    label(g, "gui.stellarascent.ponder.home", tx, ty, CYAN);
                    label(g, "gui.stellarascent.ponder.beacon_powered", tx, ty + 17, 0xFF4DF5A0);
                    label(g, "gui.stellarascent.ponder.beacon_beam_on", tx, ty + 34, DIM);
                } else if (phase.equals("select")) {
                    label(g, "gui.stellarascent.ponder.beacon_assist", tx, ty, CYAN);
                    label(g, "gui.stellarascent.ponder.beacon_target", tx, ty + 17, 0xFFE7F2F3);
                    label(g, "gui.stellarascent.ponder.beacon_save_target", tx, ty + 34, GOLD);
                } else if (phase.equals("off")) {
                    label(g, "gui.stellarascent.ponder.beacon_unpowered", tx, ty, DIM);
                    label(g, "gui.stellarascent.ponder.beacon_removed", tx, ty + 17, CYAN);
                    label(g, "gui.stellarascent.ponder.beacon_unavailable", tx, ty + 34, GOLD);
                } else {
                    label(g, "gui.stellarascent.ponder.home", tx, ty, CYAN);
                    // The distance uses the same grouped whole-number format, followed by the
                    // translated word for blocks.
                    text(g, String.format(Locale.ROOT, "%,.0f ", value)
                            + tr("gui.stellarascent.ponder.blocks"), tx, ty + 15, 0xFFE7F2F3);
                    label(g, "gui.stellarascent.ponder.beacon_" + (phase.equals("arrival")
                            ? "braking" : "guiding"), tx, ty + 29, GOLD);
                    // The bar fills as the ship nears home: 0 blocks gives a full bar, 1200 gives
                    // half, and 2400 or more gives an empty one.
                    bar(g, tx, ty + 44, 152, Math.clamp(1 - value / 2400, 0, 1), 0xFFCC00FF);
                }
            }
            case "satellite" -> {
                // OR-ing in 0xFF000000 forces full alpha on the colour returned for this value.
                int colour = 0xFF000000 | SatelliteVisuals.color(value);
                label(g, "gui.stellarascent.ponder.satellite_" + phase, tx, ty, colour);
                if (phase.equals("contacts") || phase.equals("ignored")) {
                    label(g, "gui.stellarascent.ponder.satellite_contact", tx, ty + 15, CYAN);
                    text(g, "~2.4 k blocks", tx, ty + 28, DIM);
                    label(g, "gui.stellarascent.ponder.satellite_"
                            + (phase.equals("ignored") ? "disabled" : "enabled"), tx, ty + 43,
                            phase.equals("ignored") ? 0xFFEF8167 : 0xFF4DF5A0);
                } else {
                    // value is a fraction here, so 0.42 prints as "42%" and fills 42% of the bar.
                    text(g, String.format(Locale.ROOT, "%.0f%%", value * 100), tx, ty + 17, colour);
                    bar(g, tx, ty + 36, 152, value, colour);
                    label(g, "gui.stellarascent.ponder.satellite_pulses", tx, ty + 47, DIM);
                }
            }
            case "gateway" -> {
                text(g, "Search: Home", tx, ty, CYAN);
                text(g, "> Home / planet", tx, ty + 15, 0xFFE7F2F3);
                text(g, "Arrival: " + phase, tx, ty + 30, GOLD);
                text(g, "[ Open portal ]", tx, ty + 45, CYAN);
            }
            case "beacon" -> {
                label(g, "gui.stellarascent.ponder." + (phase.equals("selected")
                        ? "default_beacon" : "home"), tx, ty, CYAN);
                text(g, String.format(Locale.ROOT, "%,.0f ", value)
                        + tr("gui.stellarascent.ponder.blocks"), tx, ty + 15, 0xFFE7F2F3);
                if (phase.equals("approach")) {
                    // The ETA assumes 120 blocks per second, so a distance of 2400 shows "ETA 20
                    // s".
                    text(g, String.format(Locale.ROOT, "120 b/s   ETA %.0f s", value / 120.0), tx,
                            ty + 29, GOLD);
                    // Fills as distance shrinks from 2400; bar clamps anything outside that range.
                    bar(g, tx, ty + 44, 152, (2400 - value) / 2400, CYAN);
                } else
                    label(g, "gui.stellarascent.ponder." + phase, tx, ty + 32, DIM);
            }
            case "surveyor" -> {
                label(g, "gui.stellarascent.ponder.surveyor_" + phase, tx, ty, CYAN);
                label(g, "gui.stellarascent.ponder.surveyor_" + phase + "_detail", tx, ty + 18, DIM);
                // Phases starting with camera_ replace the contact count with a fixed caption and
                // add the button icon below.
                text(g, phase.startsWith("camera_") ? "Live comet selected"
                        : "Contacts: " + (int) value, tx, ty + 40, GOLD);
                if (phase.startsWith("camera_")) {
                    g.renderOutline(tx + 130, ty + 35, 20, 17, CYAN);
                    // Small icon inside the outlined button.
                    g.fill(tx + 134, ty + 41, tx + 143, ty + 48, CYAN);
                    g.fill(tx + 137, ty + 38, tx + 142, ty + 41, CYAN);
                }
            }
            case "stabilizer" -> {
                label(g, "gui.stellarascent.ponder.stabilizer_" + phase, tx, ty, CYAN);
                label(g, "gui.stellarascent.ponder.stabilizer_" + phase + "_detail", tx, ty + 18,
                        DIM);
                text(g, phase.equals("damping") ? "S   [ pressed ]" : "Keys released", tx, ty + 40,
                        GOLD);
            }
            case "autopilot" -> {
                label(g, "gui.stellarascent.ponder.autopilot_" + phase, tx, ty, CYAN);
                label(g, "gui.stellarascent.ponder.autopilot_" + phase + "_detail", tx, ty + 18,
                        DIM);
                // Chooses which key hint to show: W for the driving phases, S for slowing, and a
                // released caption for every other phase.
                text(g, (phase.equals("cruising") || phase.equals("impact")
                        || phase.equals("orbit_recovery") || phase.equals("remote_on"))
                                ? "W   [ pressed ]"
                                : phase.equals("slowing") ? "S   [ pressed ]" : "Keys released",
                        tx, ty + 40, GOLD);
            }
            case "flight" -> {
                label(g, "gui.stellarascent.ponder." + phase, tx, ty, CYAN);
                if (phase.equals("vector")) {
                    text(g, "X +24.0   Y +0.0", tx, ty + 16, 0xFFE7F2F3);
                    text(g, "Z +0.0   b/s", tx, ty + 30, 0xFFE7F2F3);
                } else if (phase.equals("rotation")) {
                    text(g, "P +0.0   Y +0.0", tx, ty + 16, 0xFFE7F2F3);
                    text(g, "R +5.6   deg/s", tx, ty + 30, GOLD);
                } else if (phase.equals("assist")) {
                    // %+.1f always prints a sign, so value -3 shows "-3.0". The bar is full at 12
                    // and empty for negative values.
                    text(g, String.format(Locale.ROOT, "\u2192 24.0   \u2194 %+.1f b/s", value), tx,
                            ty + 17, 0xFFE7F2F3);
                    bar(g, tx, ty + 43, 152, value / 12, 0xFFE2857D);
                } else {
                    // %05.1f pads to five characters with zeros, so 7.5 prints "007.5". The bar is
                    // full at 24 b/s.
                    text(g, String.format(Locale.ROOT, "%05.1f b/s", value), tx, ty + 18,
                            0xFFE7F2F3);
                    bar(g, tx, ty + 43, 152, value / 24, CYAN);
                }
            }
            case "scan" -> {
                // In the inspect phase the pig turns one degree per scene tick; every other phase
                // holds it at 30 degrees.
                subject(g, scene, tx + 27, ty + 40, 25, phase.equals("inspect")
                        ? scene.getCurrentTime() : 30);
                label(g, "entity.minecraft.pig", tx + 58, ty + 2, CYAN);
                label(g, "gui.stellarascent.ponder." + phase, tx + 58, ty + 18, DIM);
                if (phase.equals("scanning"))
                    bar(g, tx + 58, ty + 36, 94, value, CYAN);
                else
                    text(g, "10 / 10 HP", tx + 58, ty + 34, GOLD);
            }
            case "camera" -> {
                g.fill(tx, ty, tx + 152, ty + 52, 0xFF1A3543);
                // Uses the same phase test as renderLast, so the overlay and the in-world screen
                // go dark together.
                boolean offline = phase.equals("unlinked") || phase.equals("offline");
                if (offline)
                    label(g, "gui.stellarascent.ponder." + phase, tx + 6, ty + 20, DIM);
                else {
                    g.fill(tx, ty + 31, tx + 152, ty + 52, 0xFF446C51);
                    // Six thin posts 30 units apart; the last one ends exactly at the right edge,
                    // at 152.
                    for (int worker = 0; worker < 6; worker++)
                        g.fill(tx + worker * 30, ty + 22, tx + worker * 30 + 2, ty + 40, 0xFFBAA77B);
                    if (phase.equals("selfie"))
                        scene.forEachWorldEntity(ArmorStand.class, stand -> InventoryScreen.renderEntityInInventory(
                                g, tx + 76, ty + 51, 24, new Vector3f(),
                                new Quaternionf().rotateZ((float) Math.PI), null, stand));
                    else
                        subject(g, scene, tx + 76 + (float) value * 23, ty + 48, 24,
                                phase.equals("pan") ? scene.getCurrentTime() * .7f : 30);
                    g.renderOutline(tx + 59, ty + 10, 34, 31, 0x9983E6EB);
                    // A recording light on a 24-tick cycle: bright for 16 ticks, dim for 8.
                    g.fill(tx + 4, ty + 4, tx + 7, ty + 7,
                            scene.getCurrentTime() % 24 < 16 ? 0xFF8CEDAB : 0xFF365746);
                    label(g, "gui.stellarascent.ponder." + phase, tx + 12, ty + 3, CYAN);
                    // Treats scene time as 20 ticks per second, so 1500 ticks shows 01:15.
                    text(g, String.format(Locale.ROOT, "%02d:%02d", scene.getCurrentTime() / 1200,
                            scene.getCurrentTime() / 20 % 60), tx + 119, ty + 43, 0xFFE7F2F3);
                }
            }
            case "scope" -> {
                int cx = tx + 31, cy = ty + 26;
                // Fills a disc of radius 25 one row pair at a time, with half-width sqrt(625 -
                // row²); row 15 gives 20. Row 0 is drawn twice on the same line.
                for (int row = 0; row < 25; row++) {
                    int half = (int) Math.sqrt(625 - row * row);
                    g.fill(cx - half, cy - row, cx + half, cy - row + 1, 0xFF163447);
                    g.fill(cx - half, cy + row, cx + half, cy + row + 1, 0xFF163447);
                }
                // Flushes the queued 2D fills before the block batch below, so the disc stays
                // behind the blocks.
                g.flush();
                g.pose().pushPose();
                g.pose().translate(cx, cy, 200);
                // Zoom grows the model linearly: value 7 gives scale 4.5, value 0 gives 3.5.
                float scale = (float) (3.5 + value / 7);
                // The negative y scale flips world up to match GUI coordinates, where y grows
                // downward.
                g.pose().scale(scale, -scale, scale);
                g.pose().mulPose(Axis.XP.rotationDegrees(20));
                g.pose().mulPose(Axis.YP.rotationDegrees(25));
                MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
                if (phase.equals("tracking")) {
                    g.pose().scale(2, 2, 2);
                    // After doubling, this shifts the unit block so its centre sits on the scope
                    // centre.
                    g.pose().translate(-.5, -.5, -.5);
                    mc.getBlockRenderer().renderSingleBlock(Blocks.MAGMA_BLOCK.defaultBlockState(),
                            g.pose(), buffers, 0xF000F0, OverlayTexture.NO_OVERLAY);
                } else {
                    // The sampled region spans blocks 3..5, 1..3 and 1..3, so its extent is 3–6,
                    // 1–4 and 1–4; this offset puts the region's centre on the scope origin.
                    g.pose().translate(-4.5, -2.5, -2.5);
                    for (int x0 = 3; x0 <= 5; x0++)
                        for (int y0 = 1; y0 <= 3; y0++)
                            for (int z0 = 1; z0 <= 3; z0++) {
                                BlockState state = scene.getWorld().getBlockState(new BlockPos(x0, y0, z0));
                                if (!state.isAir()) {
                                    g.pose().pushPose();
                                    g.pose().translate(x0, y0, z0);
                                    // 0xF000F0 is packed full block and sky light, so the blocks
                                    // render fully lit whatever the scene lighting.
                                    mc.getBlockRenderer().renderSingleBlock(state, g.pose(), buffers, 0xF000F0, OverlayTexture.NO_OVERLAY);
                                    g.pose().popPose();
                                }
                            }
                }
                // Draws the buffered blocks now, so the crosshair fills after it land on top.
                buffers.endBatch();
                g.pose().popPose();
                g.fill(cx - 28, cy, cx + 28, cy + 1, 0x7783E6EB);
                g.fill(cx, cy - 28, cx + 1, cy + 28, 0x7783E6EB);
                text(g, String.format(Locale.ROOT, "%.0f\u00d7", value), tx + 74, ty + 8, GOLD);
                label(g, "gui.stellarascent.ponder." + phase, tx + 74, ty + 25, CYAN);
            }
            case "compass" -> {
                int cx = tx + 29, cy = ty + 27;
                g.renderOutline(cx - 24, cy - 24, 48, 48, 0xFF3E6E80);
                if (!phase.equals("no_target")) {
                    // value is a bearing in degrees shifted by 45. Value 45 points right, 135
                    // points down and 0 points up-right, since screen y grows downward.
                    double angle = Math.toRadians(value - 45);
                    int sx = cx + (int) (Math.cos(angle) * 22), sy = cy + (int) (Math.sin(angle) * 22);
                    // Dots run from 10 behind the centre to 22 ahead: dim at or behind the centre,
                    // cyan ahead, with a square marker at the 22-unit tip.
                    for (int step = -10; step <= 22; step++) {
                        int px = cx + (int) (Math.cos(angle) * step),
                                py = cy + (int) (Math.sin(angle) * step);
                        g.fill(px - 1, py - 1, px + 2, py + 2, step > 0 ? CYAN : 0xFF577984);
                    }
                    g.fill(sx - 3, sy - 3, sx + 4, sy + 4, CYAN);
                }
                label(g, "gui.stellarascent.ponder." + phase, tx + 65, ty + 9, CYAN);
                if (!phase.equals("no_target"))
                    label(g, "gui.stellarascent.ponder.cyan_tip", tx + 65, ty + 27, CYAN);
            }
        }
        g.pose().popPose();
    }

    /**
     * Can run before tick has created the pig, so it creates one too. angle is in degrees and is
     * applied after the Z half-turn.
     */
    private void subject(GuiGraphics g, PonderScene scene, float x, float y, float scale, float angle) {
        if (portrait == null)
            portrait = EntityType.PIG.create(scene.getWorld());
        if (portrait == null)
            return;
        // Ties the pig's animation clock to the scene clock, so replaying a scene reproduces the
        // pose.
        portrait.tickCount = scene.getCurrentTime();
        InventoryScreen.renderEntityInInventory(g, x, y, scale, new Vector3f(),
                new Quaternionf().rotateZ((float) Math.PI).rotateY((float) Math.toRadians(angle)),
                null, portrait);
    }

    @Override
    public void tick(PonderScene scene) {
        if (portrait == null)
            portrait = EntityType.PIG.create(scene.getWorld());
        if (portrait != null) {
            portrait.tickCount = scene.getCurrentTime();
            // The legs walk only in the live, pan and remote phases; a speed of 0 lets the walk
            // animation settle to rest.
            portrait.walkAnimation.update(phase.equals("live") || phase.equals("pan")
                    || phase.equals("remote") ? .3f : 0, .4f);
        }
    }

    @Override
    public void renderFirst(PonderLevel level, MultiBufferSource source, GuiGraphics g,
            float partial) {
    }

    @Override
    public void renderLayer(PonderLevel level, MultiBufferSource source, RenderType type,
            GuiGraphics g, float partial) {
    }

    @Override
    public void renderLast(PonderLevel level, MultiBufferSource source, GuiGraphics g,
            float partial) {
        // Only the camera mode has an in-world part; this draws in scene-world coordinates rather
        // than GUI space.
        if (!mode.equals("camera"))
            return;
        PoseStack pose = g.pose();
        pose.pushPose();
        boolean online = !phase.equals("offline") && !phase.equals("unlinked");
        VertexConsumer quads = source.getBuffer(RenderType.debugQuads());
        // A screen quad spanning x 1.19–1.81 and y 2.20–2.80, dark when offline. The green ground
        // strip covers its lower third at a slightly different depth, so the two surfaces do not
        // flicker against each other.
        rectangle(quads, pose, 1.19f, 2.20f, 1.81f, 2.80f, 4.47f, online ? 0xFF315D77 : 0xFF132833);
        if (online) {
            rectangle(quads, pose, 1.19f, 2.20f, 1.81f, 2.40f, 4.465f, 0xFF4C784C);
            if (portrait != null && !phase.equals("selfie")) {
                // Centres the pig on the screen at x 1.5 and shifts it 0.13 per unit of value,
                // matching the overlay's pan. The 0.045 z scale flattens it onto the screen.
                pose.translate(1.5 + value * .13, 2.27, 4.41);
                pose.scale(.31f, .31f, .045f);
                pose.mulPose(Axis.YP.rotationDegrees(150));
                Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(portrait)
                        .render(portrait, 0, partial, pose, source, 0xF000F0);
            }
        }
        pose.popPose();
    }

    private static void rectangle(VertexConsumer out, PoseStack pose, float x0, float y0, float x1,
            float y1, float z, int colour) {
        // Emits the four corners in order as one quad in the given buffer, transformed by the
        // current pose.
        Matrix4f m = pose.last().pose();
        out.addVertex(m, x0, y0, z).setColor(colour);
        out.addVertex(m, x1, y0, z).setColor(colour);
        out.addVertex(m, x1, y1, z).setColor(colour);
        out.addVertex(m, x0, y1, z).setColor(colour);
    }

    /**
     * Draws the track, then a fill clamped to 0..1 of the width. Width 152 at 0.5 fills 76 units;
     * negative amounts leave the track empty.
     */
    private static void bar(GuiGraphics g, int x, int y, int width, double amount, int colour) {
        g.fill(x, y, x + width, y + 5, 0xFF263E4D);
        g.fill(x, y, x + (int) (width * Math.clamp(amount, 0, 1)), y + 5, colour);
    }

    private static String tr(String key) {
        return Component.translatable(key).getString();
    }

    private static void label(GuiGraphics g, String key, int x, int y, int colour) {
        text(g, tr(key), x, y, colour);
    }

    private static void text(GuiGraphics g, String value, int x, int y, int colour) {
        // The final false turns off the drop shadow.
        g.drawString(Minecraft.getInstance().font, value, x, y, colour, false);
    }
}
