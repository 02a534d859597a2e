// Plain stand-in for Minecraft's net.minecraft.client.renderer.ShaderInstance: only what this project calls.
package net.minecraft.client.renderer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;
import org.joml.Matrix4f;

/**
 * A core shader program read as the host reads it: shaders/core/NAME.json names its vertex and
 * fragment files and declares its samplers and uniforms; an absent or malformed file fails the
 * load. The GLSL is read but not compiled; the uniforms keep the values set on them.
 */
public class ShaderInstance implements AutoCloseable {
    private final String name;
    private final VertexFormat vertexFormat;
    private final Map<String, Object> samplerMap = new HashMap<>();
    private final List<String> samplerNames = new ArrayList<>();
    private final Map<String, Uniform> uniformMap = new HashMap<>();
    private boolean dirty;
    public final Uniform CHUNK_OFFSET;

    public ShaderInstance(ResourceProvider provider, ResourceLocation location, VertexFormat vertexFormat) throws IOException {
        this.name = location.toString();
        this.vertexFormat = vertexFormat;
        load(provider, location, "core", samplerNames, uniformMap);
        this.CHUNK_OFFSET = getUniform("ChunkOffset");
    }

    /** Reads shaders/FOLDER/NAME.json, its vertex and fragment files, and its samplers and uniforms. */
    static void load(ResourceProvider provider, ResourceLocation location, String folder, List<String> samplers, Map<String, Uniform> uniforms) throws IOException {
        ResourceLocation file = ResourceLocation.fromNamespaceAndPath(location.getNamespace(), "shaders/" + folder + "/" + location.getPath() + ".json");
        try (Reader reader = provider.openAsReader(file)) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            program(provider, folder, json.get("vertex").getAsString(), ".vsh");
            program(provider, folder, json.get("fragment").getAsString(), ".fsh");
            if (json.has("samplers")) for (JsonElement sampler : json.getAsJsonArray("samplers")) samplers.add(sampler.getAsJsonObject().get("name").getAsString());
            if (json.has("uniforms")) for (JsonElement element : json.getAsJsonArray("uniforms")) {
                Uniform uniform = uniform(element.getAsJsonObject());
                uniforms.put(uniform.getName(), uniform);
            }
        } catch (RuntimeException e) {
            throw new IOException("Invalid shader " + file + ": " + e.getMessage(), e);
        }
    }

    private static void program(ResourceProvider provider, String folder, String name, String extension) throws IOException {
        ResourceLocation program = ResourceLocation.parse(name);
        try (InputStream in = provider.open(ResourceLocation.fromNamespaceAndPath(program.getNamespace(), "shaders/" + folder + "/" + program.getPath() + extension))) {
            in.readAllBytes();
        }
    }

    /** A declared uniform with its type, count and initial values. */
    private static Uniform uniform(JsonObject json) {
        String name = json.get("name").getAsString();
        String type = json.get("type").getAsString();
        int count = json.get("count").getAsInt();
        int expected = switch (type) {
            case "int", "float" -> count >= 1 && count <= 4 ? count : -1;
            case "matrix2x2" -> 4;
            case "matrix3x3" -> 9;
            case "matrix4x4" -> 16;
            default -> throw new IllegalArgumentException("Invalid uniform type '" + type + "' of " + name);
        };
        JsonArray values = json.getAsJsonArray("values");
        if (count != expected || values == null || (values.size() != count && values.size() != 1)) throw new IllegalArgumentException("Invalid amount of values for uniform " + name);
        float[] floats = new float[count];
        for (int i = 0; i < count; i++) floats[i] = values.get(values.size() == 1 ? 0 : i).getAsFloat();
        Uniform uniform = new Uniform(name);
        if (type.equals("int")) for (int i = 0; i < count; i++) uniform.getIntBuffer().put(i, (int) floats[i]);
        else uniform.set(floats);
        return uniform;
    }

    public String getName() { return name; }
    public void setSampler(String name, Object texture) { samplerMap.put(name, texture); dirty = true; }
    /** The declared uniform, or null when the program declares none of that name. */
    public Uniform getUniform(String name) { return uniformMap.get(name); }
    /** The declared uniform, or one that is not part of the program when none is declared. */
    public Uniform safeGetUniform(String name) { Uniform uniform = uniformMap.get(name); return uniform != null ? uniform : new Uniform(name); }
    /**
     * Binds nothing and uploads no uniforms, unlike Minecraft; here it only clears the dirty flag.
     */
    public void apply() { dirty = false; }

    /** Sets the standard matrices, colour, fog and screen size from the render state. */
    public void setDefaultUniforms(VertexFormat.Mode mode, Matrix4f modelView, Matrix4f projection, Window window) {
        // Sets only these six; Minecraft also sets the texture matrix, game time, fog colour and
        // shape, and light directions.
        safeGetUniform("ModelViewMat").set(modelView);
        safeGetUniform("ProjMat").set(projection);
        float[] color = RenderSystem.getShaderColor();
        safeGetUniform("ColorModulator").set(color[0], color[1], color[2], color[3]);
        safeGetUniform("FogStart").set(RenderSystem.getShaderFogStart());
        safeGetUniform("FogEnd").set(RenderSystem.getShaderFogEnd());
        safeGetUniform("ScreenSize").set((float) window.getWidth(), (float) window.getHeight());
    }
    /**
     * Does nothing; Minecraft unbinds the program and its textures here.
     */
    public void clear() {}

    @Override
    public void close() { uniformMap.clear(); }
}
