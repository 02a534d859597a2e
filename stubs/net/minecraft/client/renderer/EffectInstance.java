// Plain stand-in for Minecraft's net.minecraft.client.renderer.EffectInstance: only what this project calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.shaders.Uniform;
import java.util.HashMap;
import java.util.Map;

/** A post effect program's uniforms kept by name. */
public class EffectInstance {
    private final Map<String, Uniform> uniformMap = new HashMap<>();

    public Uniform safeGetUniform(String name) { return uniformMap.computeIfAbsent(name, Uniform::new); }
}
