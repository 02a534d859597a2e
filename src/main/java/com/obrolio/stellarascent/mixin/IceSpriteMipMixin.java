/*
 * Once a sprite's mip levels are generated, restores coverage in them for the vanilla ice and
 * frosted ice textures through IceMipCoverage.
 */
package com.obrolio.stellarascent.mixin;

import com.obrolio.stellarascent.client.IceMipCoverage;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(SpriteContents.class)
public abstract class IceSpriteMipMixin {
    @Inject(method = "increaseMipLevel", at = @At("RETURN"))
    private void stellarAscent$keepIceCoverage(int levels, CallbackInfo ci) {
        SpriteContents sprite = (SpriteContents) (Object) this;
        ResourceLocation id = sprite.name();
        String path = id.getPath();

        // Matches minecraft:block/ice exactly and any frosted_ice texture by prefix, covering its
        // age variants; every other sprite keeps its generated mips.
        if (id.getNamespace().equals("minecraft")
                && (path.equals("block/ice") || path.startsWith("block/frosted_ice"))) {
            IceMipCoverage.restore(sprite.byMipLevel);
        }
    }
}
