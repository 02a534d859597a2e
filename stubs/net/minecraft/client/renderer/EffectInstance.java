// Plain stand-in for Minecraft's net.minecraft.client.renderer.EffectInstance: only what this project calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.shaders.Uniform;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

/** A post effect program read from shaders/program/NAME.json as a core shader is; its uniforms kept by name. */
public class EffectInstance {
    private final String name;
    private final List<String> samplerNames = new ArrayList<>();
    private final Map<String, Object> samplerMap = new HashMap<>();
    private final Map<String, Uniform> uniformMap = new HashMap<>();

    public EffectInstance(ResourceProvider provider, String name) throws IOException {
        this.name = name;
        ShaderInstance.load(provider, ResourceLocation.parse(name), "program", samplerNames, uniformMap);
    }

    public String getName() { return name; }
    public void setSampler(String name, Object texture) { samplerMap.put(name, texture); }
    /** The declared uniform, or null when the program declares none of that name. */
    public Uniform getUniform(String name) { return uniformMap.get(name); }
    /** The declared uniform, or one that is not part of the program when none is declared. */
    public Uniform safeGetUniform(String name) { Uniform uniform = uniformMap.get(name); return uniform != null ? uniform : new Uniform(name); }
}
