/*
 * Makes GuiGraphics agree with a fitted GUI viewport while one is active. Reported GUI size
 * becomes the fitted size, and scissor rectangles and hit tests are converted between fitted and
 * real screen coordinates. With no active viewport every method behaves as in vanilla.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.client.GuiFit;
import com.obrolio.stellarascent.client.GuiViewport;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.GuiGraphics;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArgs;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import org.spongepowered.asm.mixin.injection.invoke.arg.Args;

@Mixin(GuiGraphics.class)
public abstract class GuiFitGraphicsMixin {
    @Shadow
    public abstract PoseStack pose();

    /**
     * While a fit is active, layout code sees the viewport's width and height instead of the
     * window's GUI size.
     */
    @Inject(method = "guiWidth", at = @At("HEAD"), cancellable = true)
    private void stellarAscent$width(CallbackInfoReturnable<Integer> callback) {
        GuiViewport viewport = GuiFit.active();
        if (viewport != null) callback.setReturnValue(viewport.width());
    }

    @Inject(method = "guiHeight", at = @At("HEAD"), cancellable = true)
    private void stellarAscent$height(CallbackInfoReturnable<Integer> callback) {
        GuiViewport viewport = GuiFit.active();
        if (viewport != null) callback.setReturnValue(viewport.height());
    }

    /**
     * Scissor rectangles work in screen space, outside the pose stack, so the rectangle given in
     * GUI coordinates is pushed through the current pose matrix first.
     */
    @ModifyArgs(method = "enableScissor", at = @At(value = "INVOKE",
        target = "Lnet/minecraft/client/gui/navigation/ScreenRectangle;<init>(IIII)V"))
    private void stellarAscent$clip(Args args) {
        if (GuiFit.active() == null) return;

        int x = args.get(0), y = args.get(1), width = args.get(2), height = args.get(3);
        Matrix4f matrix = pose().last().pose();
        Vector3f first = matrix.transformPosition(new Vector3f(x, y, 0f));
        Vector3f second = matrix.transformPosition(new Vector3f(x + width, y + height, 0f));
        // Min and max handle a matrix that flips an axis, and floor and ceil make the rectangle
        // cover partly covered pixels: with scale 0.5, x=10 and width 21 give corners 5 and 15.5,
        // so minX is 5 and width is 16 - 5 = 11.
        int minX = (int) Math.floor(Math.min(first.x, second.x));
        int minY = (int) Math.floor(Math.min(first.y, second.y));
        args.set(0, minX);
        args.set(1, minY);
        args.set(2, (int) Math.ceil(Math.max(first.x, second.x)) - minX);
        args.set(3, (int) Math.ceil(Math.max(first.y, second.y)) - minY);
    }

    /**
     * The stored scissor rectangle is already scaled, so the queried point is scaled to match,
     * e.g. x=100 with scaleX 0.75 is tested as 75.
     */
    @WrapMethod(method = "containsPointInScissor")
    private boolean stellarAscent$clipHit(int x, int y, Operation<Boolean> operation) {
        GuiViewport viewport = GuiFit.active();
        return operation.call(viewport == null ? x : (int) (x * viewport.scaleX()),
            viewport == null ? y : (int) (y * viewport.scaleY()));
    }
}
