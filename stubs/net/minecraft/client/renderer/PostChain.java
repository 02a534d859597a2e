// Plain stand-in for Minecraft's net.minecraft.client.renderer.PostChain: only what this project calls.
package net.minecraft.client.renderer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.shaders.Uniform;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * A post effect chain read as the host reads it: its targets, and its passes, each with the program
 * it names (shaders/program/NAME.json), the targets it reads and writes, its extra samplers and the
 * uniform values it sets. An absent or malformed file, target or uniform fails the load; nothing
 * is drawn.
 */
public class PostChain implements AutoCloseable {
    private static final String MAIN_TARGET = "minecraft:main";
    private final RenderTarget screenTarget;
    private final String name;
    private final List<PostPass> passes = new ArrayList<>();
    private final Map<String, RenderTarget> customRenderTargets = new HashMap<>();
    private int screenWidth;
    private int screenHeight;

    public PostChain(TextureManager textureManager, ResourceManager resourceManager, RenderTarget screenTarget, ResourceLocation location) throws IOException {
        this.screenTarget = screenTarget;
        this.name = location.toString();
        this.screenWidth = screenTarget.viewWidth;
        this.screenHeight = screenTarget.viewHeight;
        try (Reader reader = resourceManager.openAsReader(location)) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            if (json.has("targets")) for (JsonElement target : json.getAsJsonArray("targets")) {
                String targetName = target.isJsonObject() ? target.getAsJsonObject().get("name").getAsString() : target.getAsString();
                // Every target is made at the screen size here; the game also honours a width and
                // height given in a target object.
                customRenderTargets.put(targetName, new TextureTarget(screenWidth, screenHeight, true, Minecraft.ON_OSX));
            }
            for (JsonElement element : json.getAsJsonArray("passes")) pass(resourceManager, element.getAsJsonObject());
        } catch (RuntimeException e) {
            throw new IOException("Invalid post chain " + location + ": " + e.getMessage(), e);
        }
    }

    private void pass(ResourceManager resourceManager, JsonObject json) throws IOException {
        EffectInstance effect = new EffectInstance(resourceManager, json.get("name").getAsString());
        RenderTarget in = target(json.get("intarget").getAsString());
        RenderTarget out = target(json.get("outtarget").getAsString());
        if (in == null || out == null) throw new IllegalArgumentException("Input or output target of " + json.get("name").getAsString() + " does not exist");
        if (json.has("auxtargets")) for (JsonElement element : json.getAsJsonArray("auxtargets")) {
            JsonObject aux = element.getAsJsonObject();
            String id = aux.get("id").getAsString();
            // A ':depth' id binds the target itself here, whereas the game samples that target's
            // depth buffer.
            RenderTarget target = target(id.endsWith(":depth") ? id.substring(0, id.lastIndexOf(':')) : id);
            if (target == null) throw new IllegalArgumentException("Render target or texture '" + id + "' does not exist");
            effect.setSampler(aux.get("name").getAsString(), target);
        }
        if (json.has("uniforms")) for (JsonElement element : json.getAsJsonArray("uniforms")) {
            JsonObject given = element.getAsJsonObject();
            Uniform uniform = effect.getUniform(given.get("name").getAsString());
            if (uniform == null) throw new IllegalArgumentException("Uniform '" + given.get("name").getAsString() + "' does not exist");
            JsonArray values = given.getAsJsonArray("values");
            float[] floats = new float[values.size()];
            for (int i = 0; i < floats.length; i++) floats[i] = values.get(i).getAsFloat();
            uniform.set(floats);
        }
        passes.add(new PostPass(effect, in, out));
    }

    private RenderTarget target(String name) { return name.equals(MAIN_TARGET) ? screenTarget : customRenderTargets.get(name); }

    public void resize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
        // Resizes every custom target here; the game resizes only the targets made at the screen
        // size.
        for (RenderTarget target : customRenderTargets.values()) target.resize(width, height, Minecraft.ON_OSX);
    }
    /** Nothing is drawn. */
    public void process(float partialTick) {}

    @Override
    public void close() { passes.clear(); customRenderTargets.clear(); }
}
