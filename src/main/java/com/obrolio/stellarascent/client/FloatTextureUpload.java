/*
 * Prepares OpenGL pixel-unpack state for a texture upload from client memory and puts the prior
 * state back afterward, so it fits a try-with-resources block around the upload call.
 */
package com.obrolio.stellarascent.client;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL21;

// Resets the unpack pixel-store state and unbinds the pixel unpack buffer
// for a texture upload, restoring the previous state on close.
final class FloatTextureUpload implements AutoCloseable {
    /**
     * Field initialisers run before the constructor body, so these reads capture the state in
     * place before it is overwritten.
     */
    private final int alignment =
            GL11.glGetInteger(GL11.GL_UNPACK_ALIGNMENT);
    private final int row =
            GL11.glGetInteger(GL11.GL_UNPACK_ROW_LENGTH);
    private final int pixels =
            GL11.glGetInteger(GL11.GL_UNPACK_SKIP_PIXELS);
    private final int rows =
            GL11.glGetInteger(GL11.GL_UNPACK_SKIP_ROWS);
    private final int buffer =
            GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);

    FloatTextureUpload() {
        // With no unpack buffer bound, upload calls read from the given client pointer rather than
        // treating it as an offset into a buffer.
        GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
        // Row length 0 means rows are as wide as the upload, and zero skips start at the first
        // pixel.
        GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 4);
        GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0);
        GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, 0);
        GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, 0);
    }

    @Override
    public void close() {
        GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, alignment);
        GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, row);
        GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, pixels);
        GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, rows);
        GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, buffer);
    }
}
