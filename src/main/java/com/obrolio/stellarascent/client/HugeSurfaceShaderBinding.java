/*
 * Gates and counts a prototype path that keeps one shader bound across repeated Huge terrain QUADS
 * draws. allowed gathers the live client conditions (render thread, Iris, local world and planet,
 * star, telescope, wireless camera, portal view, point height) and hands them to eligible, a pure
 * predicate that can also be called with chosen values. Three static counters record retained
 * draws, clears and fallbacks; callers bump them through the three mutators, and the validation
 * reads retained and clears as differences from a captured baseline. draw sets default uniforms,
 * applies the shader and issues the buffer draw, in that order.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.world.huge.CubeSurface;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import foundry.veil.api.compat.IrisCompat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;

/**
 * Gate, counters and draw helper for the dormant Huge terrain shader-binding candidate.
 */
final class HugeSurfaceShaderBinding {
    /** Prototype-only dormant candidate gate. */
    static final boolean ENABLED = Boolean.getBoolean("stellarascent.hugeClientValidation")
            && Boolean.getBoolean("stellarascent.hugeSurfaceShaderBindingPrototype");
    /**
     * Process-wide counters with no reset in this class, so readers compare two reads rather than
     * absolute values.
     */
    private static long retained, clears, fallbacks;

    private HugeSurfaceShaderBinding() {}

    static long retained() {
        return retained;
    }

    static long clears() {
        return clears;
    }

    static void retainedDraw() {
        retained++;
    }

    static void cleared() {
        clears++;
    }

    static void fallback() {
        fallbacks++;
    }

    static boolean allowed(ShaderInstance shader, VertexBuffer gpu, int planet, CubeSurface.Point point, boolean star,
                           boolean candidate) {
        // Returns false before touching the shader or any client state when the candidate flag is
        // off, the point is missing, or the buffer does not expose its draw mode through
        // NativeMeshBytes; the pattern variable is what supplies that mode.
        if (!candidate || point == null || !(gpu instanceof NativeMeshBytes access)) return false;
        // local() is read twice so that active().planet() is only evaluated, by short-circuit,
        // when the world is local.
        return eligible(shader.getClass(), gpu.getClass(), access.stellarAscent$drawMode(),
                RenderSystem.isOnRenderThread(), IrisCompat.isLoaded(), ClientHugeWorld.local(),
                ClientHugeWorld.local() && ClientHugeWorld.active().planet() == planet, star,
                StellarTelescope.precise() || StellarTelescope.magnifying(), WirelessCameraClient.renderContext(),
                PortalViewClient.packet() != null, point.height());
    }

    /**
     * Only local, same-planet, non-star QUADS draws at a finite height within the build range qualify, with no
     * optical, remote or portal view active.
     */
    static boolean eligible(Class<?> shader, Class<?> gpu, VertexFormat.Mode mode, boolean main, boolean iris,
            boolean local, boolean sameWorld, boolean star, boolean optical, boolean remote, boolean portal, double height) {
        // Checks run cheapest first; a NaN height fails isFinite before the range test, and a
        // height of 9000 fails the 8192 ceiling.
        return mode == VertexFormat.Mode.QUADS && local && sameWorld && !star && !optical && !remote
                && !portal && Double.isFinite(height) && height >= -64.0 && height <= 8192.0
                && ObservedShaderBinding.eligible(shader, gpu, main, iris, true);
    }


    static void draw(VertexBuffer gpu, Matrix4f model, Matrix4f projection, ShaderInstance shader) {
        // Default uniforms must be set before apply, which uploads the values that were set; the
        // mode is fixed to QUADS, matching what eligible required.
        shader.setDefaultUniforms(VertexFormat.Mode.QUADS, model, projection,
                Minecraft.getInstance().getWindow());
        shader.apply();
        gpu.draw();
    }


    /** Runs caller cleanup, attaching its failure to primary as suppressed unless it is primary itself. */
    static void suppressCleanup(Throwable primary, Runnable clear) {
        try {
            clear.run();
        } catch (RuntimeException | Error cleanup) {
            // The identity test avoids calling addSuppressed with the same throwable, which
            // Throwable rejects with IllegalArgumentException.
            if (cleanup != primary) primary.addSuppressed(cleanup);
        }
    }

}
