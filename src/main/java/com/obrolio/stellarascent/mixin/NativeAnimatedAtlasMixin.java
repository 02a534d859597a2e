/*
 * At the head of each cycleAnimationFrames call, passes the atlas to
 * NativeAnimatedTextures.beforeTick, so that code runs before the atlas advances its animated
 * sprites.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.client.NativeAnimatedTextures;

import net.minecraft.client.renderer.texture.TextureAtlas;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Lets moving surface sprites update before Minecraft's atlas cycles its animation frames. */
@Mixin(TextureAtlas.class)
public abstract class NativeAnimatedAtlasMixin {
    @Inject(method = "cycleAnimationFrames", at = @At("HEAD"))
    private void stellarAscent$movingSurfaceSprites(CallbackInfo ci) {
        // The cast through Object turns the mixin type into the TextureAtlas it is merged into.
        NativeAnimatedTextures.beforeTick((TextureAtlas) (Object) this);
    }
}
