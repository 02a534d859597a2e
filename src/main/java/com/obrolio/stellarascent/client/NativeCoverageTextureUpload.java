/*
 * Uploads one changed rectangle of a dynamic texture's pixels to the GPU on the render thread, and
 * returns that change's pixel count. A null change uploads nothing and returns 0.
 */
package com.obrolio.stellarascent.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.renderer.texture.DynamicTexture;

import org.lwjgl.opengl.GL11;

final class NativeCoverageTextureUpload {
    static long upload(DynamicTexture texture, CoverageTextureChanges.Rectangle change) {
        if (change == null) {
            return 0L;
        }
        RenderSystem.assertOnRenderThreadOrInit();
        NativeImage image = texture.getPixels();
        // The bounds are summed as long so a huge offset plus width cannot wrap past int and slip
        // under the image size; x = 2147483647 with width 1 is rejected.
        if (image == null || change.x() < 0 || change.y() < 0 || change.width() < 1
                || change.height() < 1
                || (long) change.x() + change.width() > image.getWidth()
                || (long) change.y() + change.height() > image.getHeight()) {
            throw new IllegalArgumentException("Invalid native coverage upload rectangle");
        }
        // A rectangle that covers the whole image takes the texture's own full upload; anything
        // smaller is uploaded as a sub-region at its own offset.
        if (change.x() == 0 && change.y() == 0 && change.width() == image.getWidth()
                && change.height() == image.getHeight()) {
            texture.upload();
        } else {
            texture.bind();
            try {
                image.upload(0, change.x(), change.y(), change.x(), change.y(),
                        change.width(), change.height(), false, false);
            } finally {
                // The sub-region upload leaves row length and skip offsets in GL unpack state.
                // They are reset to 0 even if the upload throws, so later uploads do not read
                // pixels with stale offsets.
                GlStateManager._pixelStore(GL11.GL_UNPACK_ROW_LENGTH, 0);
                GlStateManager._pixelStore(GL11.GL_UNPACK_SKIP_PIXELS, 0);
                GlStateManager._pixelStore(GL11.GL_UNPACK_SKIP_ROWS, 0);
            }
        }
        return change.pixels();
    }

    private NativeCoverageTextureUpload() {
    }
}
