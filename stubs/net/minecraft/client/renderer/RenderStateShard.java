// Plain stand-in for Minecraft's net.minecraft.client.renderer.RenderStateShard: only what this project calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;

/** A named piece of render state; its setup and clear steps run around a draw. */
public abstract class RenderStateShard {
    protected static final ShaderStateShard POSITION_COLOR_SHADER = new ShaderStateShard("position_color");
    /**
     * Only switches blending here; the game's lightning shard also sets an additive blend
     * function.
     */
    protected static final TransparencyStateShard LIGHTNING_TRANSPARENCY = new TransparencyStateShard("lightning_transparency", RenderSystem::enableBlend, RenderSystem::disableBlend);
    protected static final CullStateShard NO_CULL = new CullStateShard("cull", RenderSystem::disableCull, RenderSystem::enableCull);
    protected static final WriteMaskStateShard COLOR_WRITE = new WriteMaskStateShard("write_mask_state", () -> RenderSystem.depthMask(false), () -> RenderSystem.depthMask(true));
    /**
     * Binds nothing here; the game's main-target shard binds the main framebuffer.
     */
    protected static final OutputStateShard MAIN_TARGET = new OutputStateShard("main_target", () -> {}, () -> {});

    protected final String name;
    private final Runnable setupState;
    private final Runnable clearState;

    public RenderStateShard(String name, Runnable setupState, Runnable clearState) { this.name = name; this.setupState = setupState; this.clearState = clearState; }

    public void setupRenderState() { setupState.run(); }
    public void clearRenderState() { clearState.run(); }

    @Override
    public String toString() { return name; }

    protected static class ShaderStateShard extends RenderStateShard {
        /**
         * Selects no program here, unlike the game, where this shard sets the shader for the draw.
         */
        public ShaderStateShard(String shader) { super("shader[" + shader + "]", () -> {}, () -> {}); }
    }

    protected static class TransparencyStateShard extends RenderStateShard {
        public TransparencyStateShard(String name, Runnable setupState, Runnable clearState) { super(name, setupState, clearState); }
    }

    protected static class CullStateShard extends RenderStateShard {
        public CullStateShard(String name, Runnable setupState, Runnable clearState) { super(name, setupState, clearState); }
    }

    protected static class WriteMaskStateShard extends RenderStateShard {
        public WriteMaskStateShard(String name, Runnable setupState, Runnable clearState) { super(name, setupState, clearState); }
    }

    protected static class OutputStateShard extends RenderStateShard {
        public OutputStateShard(String name, Runnable setupState, Runnable clearState) { super(name, setupState, clearState); }
    }
}
