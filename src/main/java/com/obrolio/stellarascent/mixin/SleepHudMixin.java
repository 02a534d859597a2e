package com.obrolio.stellarascent.mixin;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.InBedChatScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Lets F1 hide the sleep screen; while hidden, only sneak leaves the bed.
@Mixin(InBedChatScreen.class)
public abstract class SleepHudMixin {
    // F1 hides HUDs (GameRenderer checks hideGui), so hide ours too.
    @Inject(method = "render", at = @At("HEAD"), cancellable = true)
    private void hide(GuiGraphics g, int x, int y, float partial, CallbackInfo ci) {
        // Skipping the render while hidden leaves the world visible behind the bed screen.
        if (Minecraft.getInstance().options.hideGui) {
            ci.cancel();
        }
    }

    // F1 toggles hideGui. While hidden, sneak (or either shift key) leaves the
    // bed screen and every other key is swallowed.
    @Inject(method = "keyPressed", at = @At("HEAD"), cancellable = true)
    private void wake(int key, int scan, int mods, CallbackInfoReturnable<Boolean> ci) {
        var mc = Minecraft.getInstance();
        // 290 is GLFW's F1 key code; it is consumed here so vanilla handling never toggles hideGui
        // a second time.
        if (key == 290) {
            mc.options.hideGui = !mc.options.hideGui;
            ci.setReturnValue(true);
            return;
        }
        if (mc.options.hideGui) {
            // 340 and 344 are GLFW's left and right shift, accepted even if sneak is rebound.
            if (mc.options.keyShift.matches(key, scan) || key == 340 || key == 344) {
                ((InBedChatScreen) (Object) this).onClose();
                // onClose alone may leave the screen open, so the screen is also cleared.
                mc.setScreen(null);
            }
            // Every key is consumed while hidden, including the ones that left the bed.
            ci.setReturnValue(true);
        }
    }

    // Screen.charTyped likewise sends text to chat.
    @Inject(method = "charTyped", at = @At("HEAD"), cancellable = true)
    private void noChat(char c, int mods, CallbackInfoReturnable<Boolean> ci) {
        // Without this, typed characters would reach the hidden chat box.
        if (Minecraft.getInstance().options.hideGui) {
            ci.setReturnValue(true);
        }
    }
}
