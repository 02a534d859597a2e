/*
 * Runs a client-side flora fixture as a stage machine that `tick` advances once per call,
 * returning true only when every stage has passed. Stage 0 waits, then runs `FloraValidation.run`
 * on the integrated server thread and hands back `result` or `failure` through volatile fields.
 * Stage 1 aims at the target flora block inside its sub-level and starts a held scanner use.
 * Stages 2 and 3 wait for the scanner screen and test the portrait's drag and zoom. Stages 4 and 5
 * capture the garden, then open a record for each plant form and one fauna record. `stage` and
 * `tick` are static, so progress carries across calls, and any timeout ends the run with an
 * exception.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.world.AlienScannerItem;
import com.obrolio.stellarascent.world.ModItems;
import com.obrolio.stellarascent.world.flora.FloraGenome;
import com.obrolio.stellarascent.world.flora.FloraValidation;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.tutorial.TutorialSteps;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/** Drives the local flora validation fixture and captures its rendered states. */
public final class FloraClientValidation {
    /**
     * Current step, 0 to 5; moving to stage 1 does not reset `tick`, so the stage-1 limit of 650
     * includes the 90 ticks waited in stage 0.
     */
    private static int stage;
    private static int tick;
    /**
     * Written on the server thread inside the queued task and read on the client thread, hence
     * volatile.
     */
    private static volatile Throwable failure;
    private static volatile FloraValidation.Result result;

    @SuppressWarnings("resource")
    public static boolean tick(final Minecraft mc) {
        // Rethrows a server-side failure on the client thread so it ends the fixture here, not
        // silently on the server.
        if (failure != null) {
            throw new IllegalStateException("Flora integration fixture", failure);
        }
        // Nothing advances, not even `tick`, until a local world is loaded and the universe
        // transition has finished.
        if (mc.player == null || mc.level == null || !ClientHugeWorld.local() || ClientUniverse.entering()) {
            return false;
        }
        // Keeps the fixture advancing when the window loses focus and keeps tutorial prompts out
        // of the captures.
        mc.options.pauseOnLostFocus = false;
        mc.getTutorial().setStep(TutorialSteps.NONE);
        tick++;
        // The UUID is read on the client, and the matching server player is looked up inside the
        // task, because the server player is a separate object.
        if (stage == 0 && tick > 90) {
            stage = 1;
            final UUID id = mc.player.getUUID();
            mc.getSingleplayerServer().execute(() -> {
                try {
                    result = FloraValidation.run(mc.getSingleplayerServer().getPlayerList().getPlayer(id));
                } catch (final Throwable thrown) {
                    failure = thrown;
                }
            });
        }
        // Stage 2 keeps re-aiming every tick so the held use stays on the block until the scan
        // finishes.
        if ((stage == 1 || stage == 2) && result != null
                && mc.player.getMainHandItem().is(ModItems.ALIEN_SCANNER.get())) {
            // The target lies in a sub-level plot, so the block centre (+0.5 on x and z, +1.2 on
            // y) is moved into world space with the sub-level's logical pose; until the client has
            // the plot, the method waits.
            final LevelPlot plot = SubLevelContainer.getContainer(mc.level).getPlot(new ChunkPos(result.target()));
            if (plot == null) {
                return false;
            }
            final Vector3d at = plot.getSubLevel().logicalPose().transformPosition(new Vector3d(
                    result.target().getX() + 0.5D, result.target().getY() + 1.2D, result.target().getZ() + 0.5D));
            aim(mc, new Vec3(at.x, at.y, at.z));
            // The scanner's own raycast must report a plant before the use key is held, which
            // confirms the aim hits the real block.
            if (stage == 1 && AlienScannerItem.plantTarget(mc.player) != null) {
                capture(mc, "dev60-flora-world.png");
                mc.options.keyUse.setDown(true);
                mc.gameMode.useItem(mc.player, InteractionHand.MAIN_HAND);
                stage = 2;
                tick = 0;
            }
        }
        if (stage == 1 && tick > 650) {
            throw new IllegalStateException("Could not aim at actual flora block");
        }
        if (stage == 2 && tick == 20) {
            capture(mc, "dev60-flora-scanning.png");
        }
        // An open `AlienScannerScreen` marks the end of the scan, so the held key is released
        // here.
        if (stage == 2 && mc.screen instanceof AlienScannerScreen) {
            mc.options.keyUse.setDown(false);
            stage = 3;
            tick = 0;
        }
        if (stage == 2 && tick > 180) {
            throw new IllegalStateException("Held flora scan did not finish");
        }
        if (stage == 3 && tick == 20) {
            capture(mc, "dev60-flora-record.png");
        }
        if (stage == 3 && tick == 30 && mc.screen instanceof AlienScannerScreen scanner) {
            // Puts the press 40 px inside the left edge of a centred panel of width min(width -
            // 16, 520); for a width of 854 that gives 427 - 260 + 40 = 207.
            final int x = scanner.width / 2 - Math.min(scanner.width - 16, 520) / 2 + 40;
            final int y = scanner.height / 2;
            final float yaw = scanner.portraitYaw();
            scanner.mouseClicked(x, y, 0);
            scanner.mouseDragged(x + 35, y + 8, 0, 35.0D, 8.0D);
            scanner.mouseReleased(x + 35, y + 8, 0);
            scanner.mouseScrolled(x, y, 0.0D, 1.0D);
            // The drag must change the yaw and the scroll must raise the zoom above 1, otherwise
            // the controls failed.
            if (yaw == scanner.portraitYaw() || scanner.portraitZoom() <= 1.0F) {
                throw new IllegalStateException("Flora portrait controls");
            }
        }
        if (stage == 3 && tick == 45) {
            capture(mc, "dev60-flora-portrait-rotated.png");
        }
        if (stage == 3 && tick > 55) {
            mc.setScreen(null);
            stage = 4;
            tick = 0;
            // Hides the HUD for the garden and per-form captures that follow.
            mc.options.hideGui = true;
        }
        if (stage == 4) {
            aim(mc, result.galleryScene());
            if (tick == 30) {
                capture(mc, "dev60-flora-garden.png");
            }
            if (tick > 45) {
                stage = 5;
                tick = 0;
            }
        }
        if (stage == 5) {
            // Each sample takes 18 ticks: the record opens at offset 1 and is captured at offset
            // 14. For example, tick 37 gives sample 2 at offset 1. Samples 0 to 35 index
            // `Form.values()`, sample 36 shows the fauna record, and sample 37 finishes.
            final int sample = tick / 18;
            if (sample < 36 && tick % 18 == 1) {
                final FloraGenome.Form form = FloraGenome.Form.values()[sample];
                // Takes the lowest seed whose version-2 genome has the wanted form, so each
                // capture is reproducible.
                long seed = 0L;
                while (FloraGenome.of(seed, 2).form() != form) {
                    seed++;
                }
                final CompoundTag data = new CompoundTag();
                data.putBoolean("Flora", true);
                data.putLong("Genome", seed);
                // Matches the version passed to `FloraGenome.of` in the search above, so the
                // screen rebuilds the same form.
                data.putInt("GenomeVersion", 2);
                data.putString("Habitat", "Botanical anatomy test");
                data.putInt("Growth", 3);
                AlienScannerScreen.open(data);
            }
            if (sample < 36 && tick % 18 == 14) {
                mc.mouseHandler.setIgnoreFirstMove();
                capture(mc, "dev60-flora-form-" + FloraGenome.Form.values()[sample].name().toLowerCase() + ".png");
            }
            if (sample == 36 && tick % 18 == 1) {
                AlienScannerScreen.open(result.faunaRecord());
            }
            if (sample == 36 && tick % 18 == 14) {
                capture(mc, "dev60-fauna-biome-record.png");
            }
            if (sample >= 37) {
                mc.setScreen(null);
                StellarAscent.LOGGER.info("FLORA CLIENT PASSED: native block raycast, continuous held-use scan, "
                        + "server specimen record, 36 rendered families, draggable/zoomable portrait, "
                        + "living surface garden");
                return true;
            }
        }
        return false;
    }

    private static void aim(final Minecraft mc, final Vec3 point) {
        // Yaw is atan2(-dx, dz) in degrees, so (0, 0, 1) gives 0 and (-1, 0, 0) gives 90. Pitch is
        // negated, so a point above the eye gives a negative, upward pitch.
        final Vec3 d = point.subtract(mc.player.getEyePosition());
        mc.player.setYRot((float) Math.toDegrees(Math.atan2(-d.x, d.z)));
        mc.player.setXRot((float) -Math.toDegrees(Math.atan2(d.y, d.horizontalDistance())));
    }

    private static void capture(final Minecraft mc, final String name) {
        // Saves the main render target under the game directory and discards the completion
        // message.
        Screenshot.grab(mc.gameDirectory, name, mc.getMainRenderTarget(), message -> { });
    }
}
