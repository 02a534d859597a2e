// Plain stand-in for Minecraft's net.minecraft.client.renderer.RenderType: only what this project calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;

/** A render type: its vertex format, mode and buffer size; one instance per name and texture. */
public abstract class RenderType extends RenderStateShard {
    private static final Map<String, RenderType> TYPES = new ConcurrentHashMap<>();
    private static final RenderType SOLID = named("solid", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, 4194304);
    private static final RenderType CUTOUT_MIPPED = named("cutout_mipped", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, 4194304);
    private static final RenderType CUTOUT = named("cutout", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, 786432);
    /**
     * Made with sortOnUpload false here; the game's translucent layer sorts its quads on upload.
     */
    private static final RenderType TRANSLUCENT = named("translucent", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, 786432);

    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;
    private final boolean affectsCrumbling;
    private final boolean sortOnUpload;

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
        this.format = format; this.mode = mode; this.bufferSize = bufferSize; this.affectsCrumbling = affectsCrumbling; this.sortOnUpload = sortOnUpload;
    }

    public static RenderType solid() { return SOLID; }
    public static RenderType cutoutMipped() { return CUTOUT_MIPPED; }
    public static RenderType cutout() { return CUTOUT; }
    public static RenderType translucent() { return TRANSLUCENT; }
    /**
     * Four layers here; the game's list also holds the tripwire layer.
     */
    public static List<RenderType> chunkBufferLayers() { return List.of(SOLID, CUTOUT_MIPPED, CUTOUT, TRANSLUCENT); }
    /**
     * Uses a position-and-colour format here; the game's lines type also carries a normal per
     * vertex.
     */
    public static RenderType lines() { return named("lines", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.LINES, 1536); }
    public static RenderType debugQuads() { return named("debug_quads", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 1536); }
    public static RenderType lightning() { return named("lightning", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 1536); }
    public static RenderType gui() { return named("gui", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 786432); }
    public static RenderType entitySolid(ResourceLocation texture) { return entity("entity_solid", texture); }
    public static RenderType entityCutout(ResourceLocation texture) { return entity("entity_cutout", texture); }
    public static RenderType entityCutoutNoCull(ResourceLocation texture) { return entity("entity_cutout_no_cull", texture); }
    public static RenderType entityTranslucent(ResourceLocation texture) { return entity("entity_translucent", texture); }
    public static RenderType armorCutoutNoCull(ResourceLocation texture) { return entity("armor_cutout_no_cull", texture); }
    public static RenderType eyes(ResourceLocation texture) { return entity("eyes", texture); }

    protected static CompositeRenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new CompositeRenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, state);
    }

    /**
     * This state also has no shards, so no texture is bound; the texture only goes into the cache
     * key.
     */
    private static RenderType entity(String name, ResourceLocation texture) { return TYPES.computeIfAbsent(name + "[" + texture + "]", key -> new CompositeRenderType(key, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536, true, false, CompositeState.builder().createCompositeState(true))); }
    /**
     * Built with an empty composite state, so setup and clear do nothing here, whereas the game's
     * types bind their shader, textures and other state.
     */
    private static RenderType named(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize) { return TYPES.computeIfAbsent(name, key -> new CompositeRenderType(key, format, mode, bufferSize, false, false, CompositeState.builder().createCompositeState(false))); }

    public VertexFormat format() { return format; }
    public VertexFormat.Mode mode() { return mode; }
    public int bufferSize() { return bufferSize; }

    static final class CompositeRenderType extends RenderType {
        private final CompositeState state;

        CompositeRenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload,
                    () -> state.states.forEach(RenderStateShard::setupRenderState), () -> state.states.forEach(RenderStateShard::clearRenderState));
            this.state = state;
        }
    }

    protected static final class CompositeState {
        final List<RenderStateShard> states;
        final boolean outline;

        CompositeState(List<RenderStateShard> states, boolean outline) { this.states = states; this.outline = outline; }

        public static CompositeStateBuilder builder() { return new CompositeStateBuilder(); }

        public static class CompositeStateBuilder {
            private final List<RenderStateShard> states = new ArrayList<>();

            public CompositeStateBuilder setShaderState(ShaderStateShard state) { states.add(state); return this; }
            public CompositeStateBuilder setTransparencyState(TransparencyStateShard state) { states.add(state); return this; }
            public CompositeStateBuilder setCullState(CullStateShard state) { states.add(state); return this; }
            public CompositeStateBuilder setWriteMaskState(WriteMaskStateShard state) { states.add(state); return this; }
            public CompositeStateBuilder setOutputState(OutputStateShard state) { states.add(state); return this; }
            public CompositeState createCompositeState(boolean outline) { return new CompositeState(List.copyOf(states), outline); }
        }
    }
}
