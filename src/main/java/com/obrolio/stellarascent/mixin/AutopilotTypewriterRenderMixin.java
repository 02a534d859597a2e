/*
 * Replaces key rendering for typewriters that are linked to a pilot and not in player use, easing
 * each key toward its pressed or released depth over time. stellar$index maps a GLFW key code onto
 * one of 14 key models, 0 to 13, where 13 is the spacebar. Animation state is kept per block
 * entity in a weak map, so entries go away once the block entity is no longer referenced.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.physics.AutopilotTypewriter;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.simulated_team.simulated.content.blocks.redstone.linked_typewriter.LinkedTypewriterBlockEntity;
import dev.simulated_team.simulated.content.blocks.redstone.linked_typewriter.LinkedTypewriterRenderer;
import dev.simulated_team.simulated.index.SimPartialModels;

import java.util.Map;
import java.util.WeakHashMap;

import net.createmod.catnip.render.CachedBuffers;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = LinkedTypewriterRenderer.class, remap = false)
public abstract class AutopilotTypewriterRenderMixin {
    @Unique
    private static final Map<LinkedTypewriterBlockEntity, double[]> stellar$motion = new WeakHashMap<>();

    @Unique
    private static int stellar$index(int key) {
        // Digits 1–9 map to slots 0–8; for example, GLFW_KEY_5 gives 4.
        if (key >= GLFW.GLFW_KEY_1 && key <= GLFW.GLFW_KEY_9) return key - GLFW.GLFW_KEY_1;
        if (key >= GLFW.GLFW_KEY_KP_1 && key <= GLFW.GLFW_KEY_KP_9) return key - GLFW.GLFW_KEY_KP_1;
        return switch (key) {
            case GLFW.GLFW_KEY_Q -> 0;
            case GLFW.GLFW_KEY_W -> 1;
            case GLFW.GLFW_KEY_E -> 2;
            case GLFW.GLFW_KEY_UP -> 4;
            case GLFW.GLFW_KEY_A -> 6;
            case GLFW.GLFW_KEY_S -> 7;
            case GLFW.GLFW_KEY_D -> 8;
            case GLFW.GLFW_KEY_LEFT -> 10;
            case GLFW.GLFW_KEY_DOWN -> 11;
            case GLFW.GLFW_KEY_0, GLFW.GLFW_KEY_KP_0, GLFW.GLFW_KEY_RIGHT -> 12;
            case GLFW.GLFW_KEY_SPACE -> 13;
            // Any other key picks a slot from a generator seeded with its code, so the same key
            // always lands on the same slot in 0–12, never the spacebar.
            default -> RandomSource.create(key).nextInt(13);
        };
    }

    @Inject(method = "renderKey", at = @At("HEAD"), cancellable = true)
    private static void stellar$automatic(
            PoseStack stack, VertexConsumer vertices, int light, float tick, BlockState state,
            LinkedTypewriterBlockEntity typewriter, float depth, int index, boolean spacebar,
            CallbackInfo callback
    ) {
        if (!((AutopilotTypewriter) typewriter).stellar$linked() || typewriter.isInUse()) return;
        typewriter.getTypewriterEntries().getEntries();
        var motion = stellar$motion.computeIfAbsent(typewriter, block -> new double[28]);
        double now = typewriter.getLevel().getGameTime() + tick;
        var pressed = typewriter.getPressedKeys().stream().anyMatch(key -> stellar$index(key) == index);
        var target = pressed ? 1.0 : 0.0;
        // If time ran backwards, for example after a reload, the key snaps up before easing again.
        if (now < motion[index + 14]) motion[index] = 0.0;
        // The gap is capped at 3 ticks. With a 1-tick gap the step is 1−e^−0.6 ≈ 0.451, so a key
        // at 0 moves to 0.451. A 3-tick gap gives ≈ 0.835, and longer pauses never jump further
        // than that.
        var delta = Math.clamp(now - motion[index + 14], 0.0, 3.0);
        motion[index] += (target - motion[index]) * (1.0 - Math.exp(-0.6 * delta));
        motion[index + 14] = now;
        stack.pushPose();
        // A fully pressed key is shifted by the whole depth passed to renderKey.
        stack.translate(0.0, depth * motion[index], 0.0);
        CachedBuffers.partial(spacebar ? SimPartialModels.LINKED_TYPEWRITER_KEY_SPACEBAR : SimPartialModels.LINKED_TYPEWRITER_KEY, state)
                .light(light).renderInto(stack, vertices);
        stack.popPose();
        // Cancelling skips the original renderKey, so the key is not drawn twice.
        callback.cancel();
    }
}
