// Plain stand-in for Minecraft's net.minecraft.client.renderer.PostPass: only what this project calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;

/** One pass of a post chain: its program, the target it reads and the one it writes; nothing is drawn. */
public class PostPass {
    private final EffectInstance effect;
    public final RenderTarget inTarget;
    public final RenderTarget outTarget;

    public PostPass(EffectInstance effect, RenderTarget inTarget, RenderTarget outTarget) {
        this.effect = effect;
        this.inTarget = inTarget;
        this.outTarget = outTarget;
    }

    public EffectInstance getEffect() { return effect; }
}
