// Plain stand-in for Minecraft's net.minecraft.client.renderer.ShaderInstance: only what this project calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;
import org.joml.Matrix4f;

/** A shader program's samplers and uniforms kept by name; no program is compiled. */
public class ShaderInstance implements AutoCloseable {
    private final String name;
    private final VertexFormat vertexFormat;
    private final Map<String, Object> samplerMap = new HashMap<>();
    private final List<Integer> samplerLocations = new ArrayList<>();
    private final Map<String, Uniform> uniformMap = new HashMap<>();
    private boolean dirty;
    public final Uniform CHUNK_OFFSET;

    public ShaderInstance(ResourceProvider provider, ResourceLocation location, VertexFormat vertexFormat) throws IOException {
        this.name = location.toString();
        this.vertexFormat = vertexFormat;
        this.CHUNK_OFFSET = safeGetUniform("ChunkOffset");
    }

    public String getName() { return name; }
    public void setSampler(String name, Object texture) { samplerMap.put(name, texture); dirty = true; }
    public Uniform getUniform(String name) { return uniformMap.get(name); }
    public Uniform safeGetUniform(String name) { return uniformMap.computeIfAbsent(name, Uniform::new); }
    public void apply() { dirty = false; }

    /** Sets the standard matrices, colour, fog and screen size from the render state. */
    public void setDefaultUniforms(VertexFormat.Mode mode, Matrix4f modelView, Matrix4f projection, Window window) {
        safeGetUniform("ModelViewMat").set(modelView);
        safeGetUniform("ProjMat").set(projection);
        float[] color = RenderSystem.getShaderColor();
        safeGetUniform("ColorModulator").set(color[0], color[1], color[2], color[3]);
        safeGetUniform("FogStart").set(RenderSystem.getShaderFogStart());
        safeGetUniform("FogEnd").set(RenderSystem.getShaderFogEnd());
        safeGetUniform("ScreenSize").set((float) window.getWidth(), (float) window.getHeight());
    }
    public void clear() {}

    @Override
    public void close() { uniformMap.clear(); }
}
