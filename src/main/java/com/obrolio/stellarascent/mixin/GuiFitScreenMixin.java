/*
 * Gives each screen a fitted viewport, computed by GuiFit from the real window size whenever the
 * screen is initialised or resized. A fit overwrites the screen's width and height with the fitted
 * size, so the screen lays itself out inside it. The viewport is stored per screen and exposed
 * through FittedMenu for the drawing and graphics hooks.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.client.FittedMenu;
import com.obrolio.stellarascent.client.GuiFit;
import com.obrolio.stellarascent.client.GuiViewport;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Screen.class)
public abstract class GuiFitScreenMixin implements FittedMenu {
    @Shadow
    public int width;
    @Shadow
    public int height;
    /**
     * Null means no fit applies to this screen.
     */
    @Unique
    private GuiViewport stellarAscent$fit;

    @Override
    public GuiViewport stellarAscent$viewport() {
        return stellarAscent$fit;
    }

    /**
     * Injected just after height is written, so the fitted size replaces the real one before the
     * screen builds its layout.
     */
    @Inject(method = "init(Lnet/minecraft/client/Minecraft;II)V", at = @At(value = "FIELD",
        target = "Lnet/minecraft/client/gui/screens/Screen;height:I", opcode = Opcodes.PUTFIELD,
        shift = At.Shift.AFTER))
    private void stellarAscent$initFit(Minecraft minecraft, int width, int height, CallbackInfo callback) {
        Screen screen = (Screen) (Object) this;
        // A screen initialised while not the current screen gets no fit.
        if (minecraft.screen != screen) {
            stellarAscent$fit = null;
            return;
        }
        // Incoming dimensions equal to the last fitted size are treated as already fitted, so the
        // stored real size is used and the fit is not applied to its own output.
        if (stellarAscent$fit != null && width == stellarAscent$fit.width() && height == stellarAscent$fit.height()) {
            width = stellarAscent$fit.actualWidth();
            height = stellarAscent$fit.actualHeight();
        }
        stellarAscent$apply(screen, width, height);
    }

    /**
     * Resize always recomputes from the given size, with the same injection point as init.
     */
    @Inject(method = "resize", at = @At(value = "FIELD", target = "Lnet/minecraft/client/gui/screens/Screen;height:I",
        opcode = Opcodes.PUTFIELD, shift = At.Shift.AFTER))
    private void stellarAscent$resizeFit(Minecraft minecraft, int width, int height, CallbackInfo callback) {
        stellarAscent$apply((Screen) (Object) this, width, height);
    }

    /**
     * When GuiFit returns null the width and height written by vanilla stay as they are.
     */
    @Unique
    private void stellarAscent$apply(Screen screen, int actualWidth, int actualHeight) {
        stellarAscent$fit = GuiFit.calculate(screen, actualWidth, actualHeight);
        if (stellarAscent$fit != null) {
            width = stellarAscent$fit.width();
            height = stellarAscent$fit.height();
        }
    }
}
