/*
 * Sets sampling on the currently bound 2D texture for terrain: blocky nearest filtering within a
 * mip level, blending between levels, and up to 8x anisotropy where the driver offers it. The
 * chosen anisotropy is kept for later readers.
 */
package com.obrolio.stellarascent.client;

import static org.lwjgl.opengl.EXTTextureFilterAnisotropic.GL_MAX_TEXTURE_MAX_ANISOTROPY_EXT;
import static org.lwjgl.opengl.EXTTextureFilterAnisotropic.GL_TEXTURE_MAX_ANISOTROPY_EXT;
import static org.lwjgl.opengl.GL11.*;
import static org.lwjgl.opengl.GL12.GL_TEXTURE_MAX_LEVEL;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GLCapabilities;

final class TerrainTextureSampling {
    private static float anisotropy = 1.0f;

    static float anisotropy() { return anisotropy; }

    /**
     * The target texture must already be bound; levels becomes the highest mip level used. The
     * reset means a driver without the extension reports 1.
     */
    static void configure(int levels) {
        anisotropy = 1.0f;
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAX_LEVEL, levels);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST_MIPMAP_LINEAR);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_NEAREST);
        GLCapabilities caps = GL.getCapabilities();
        if (caps.GL_EXT_texture_filter_anisotropic || caps.GL_ARB_texture_filter_anisotropic) {
            float limit = glGetFloat(GL_MAX_TEXTURE_MAX_ANISOTROPY_EXT);
            // Clamped both to 8 and to the hardware limit the driver reports.
            anisotropy = Math.min(8.0f, limit);
            glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MAX_ANISOTROPY_EXT, anisotropy);
        }
    }

    private TerrainTextureSampling() {}
}
