// Plain stand-in for Minecraft's net.minecraft.client.renderer.PostPass: only what this project calls.
package net.minecraft.client.renderer;

public class PostPass {
    private final EffectInstance effect = new EffectInstance();

    public EffectInstance getEffect() { return effect; }
}
