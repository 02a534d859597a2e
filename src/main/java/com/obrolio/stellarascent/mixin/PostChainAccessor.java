/*
 * Exposes the post-processing chain's private list of passes so other code can reach the passes of
 * a loaded chain.
 */
package com.obrolio.stellarascent.mixin;

import java.util.List;

import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.PostPass;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(PostChain.class)
public interface PostChainAccessor {
    @Accessor("passes")
    List<PostPass> stellarAscent$passes();
}
