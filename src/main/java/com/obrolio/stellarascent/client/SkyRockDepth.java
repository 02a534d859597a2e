/*
 * Keeps a private framebuffer that borrows the colour texture of the bound draw framebuffer and
 * pairs it with its own 24-bit depth renderbuffer, so later drawing writes into the host's colour
 * with a separate depth buffer. The call order is ready, then begin, the drawing, then end. ready
 * creates or refreshes the attachments and reports completeness; begin switches to the private
 * framebuffer and clears depth only inside the screen rectangle a unit cube projects to; end
 * rebinds what begin found. GL handles, the cached size and the attached texture name are static
 * and shared by all callers; reset deletes the objects and zeroes the fields so the next ready
 * rebuilds them.
 */
package com.obrolio.stellarascent.client;

import static org.lwjgl.opengl.GL11.GL_DEPTH_BUFFER_BIT;
import static org.lwjgl.opengl.GL11.GL_SCISSOR_BOX;
import static org.lwjgl.opengl.GL11.GL_SCISSOR_TEST;
import static org.lwjgl.opengl.GL11.GL_TEXTURE;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_2D;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_BINDING_2D;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_HEIGHT;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_WIDTH;
import static org.lwjgl.opengl.GL11.GL_VIEWPORT;
import static org.lwjgl.opengl.GL11.glBindTexture;
import static org.lwjgl.opengl.GL11.glClear;
import static org.lwjgl.opengl.GL11.glDisable;
import static org.lwjgl.opengl.GL11.glEnable;
import static org.lwjgl.opengl.GL11.glGetInteger;
import static org.lwjgl.opengl.GL11.glGetIntegerv;
import static org.lwjgl.opengl.GL11.glGetTexLevelParameteri;
import static org.lwjgl.opengl.GL11.glIsEnabled;
import static org.lwjgl.opengl.GL11.glScissor;
import static org.lwjgl.opengl.GL14.GL_DEPTH_COMPONENT24;
import static org.lwjgl.opengl.GL30.GL_COLOR_ATTACHMENT0;
import static org.lwjgl.opengl.GL30.GL_DEPTH_ATTACHMENT;
import static org.lwjgl.opengl.GL30.GL_DRAW_FRAMEBUFFER;
import static org.lwjgl.opengl.GL30.GL_DRAW_FRAMEBUFFER_BINDING;
import static org.lwjgl.opengl.GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME;
import static org.lwjgl.opengl.GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE;
import static org.lwjgl.opengl.GL30.GL_FRAMEBUFFER_ATTACHMENT_TEXTURE_CUBE_MAP_FACE;
import static org.lwjgl.opengl.GL30.GL_FRAMEBUFFER_COMPLETE;
import static org.lwjgl.opengl.GL30.GL_RENDERBUFFER;
import static org.lwjgl.opengl.GL30.GL_RENDERBUFFER_BINDING;
import static org.lwjgl.opengl.GL30.glBindFramebuffer;
import static org.lwjgl.opengl.GL30.glBindRenderbuffer;
import static org.lwjgl.opengl.GL30.glCheckFramebufferStatus;
import static org.lwjgl.opengl.GL30.glDeleteFramebuffers;
import static org.lwjgl.opengl.GL30.glDeleteRenderbuffers;
import static org.lwjgl.opengl.GL30.glFramebufferRenderbuffer;
import static org.lwjgl.opengl.GL30.glFramebufferTexture2D;
import static org.lwjgl.opengl.GL30.glGenFramebuffers;
import static org.lwjgl.opengl.GL30.glGenRenderbuffers;
import static org.lwjgl.opengl.GL30.glGetFramebufferAttachmentParameteri;
import static org.lwjgl.opengl.GL30.glRenderbufferStorage;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.lwjgl.system.MemoryStack;

/**
 * Owns a private depth renderbuffer for the currently selected scene colour and
 * restores the host framebuffer after rendering.
 */
final class SkyRockDepth {
    /**
     * Zero means not yet created; ready allocates this and the depth renderbuffer together.
     */
    private static int framebuffer;
    private static int depth;
    /**
     * Name of the colour texture last attached, used to skip re-attaching when it is unchanged; 0
     * forces a re-attach.
     */
    private static int color;
    /**
     * Size the depth storage was last allocated with; 0 after reset, so the next ready always
     * allocates.
     */
    private static int width;
    private static int height;
    /**
     * Draw framebuffer binding saved by begin for end; a second begin before end overwrites it.
     */
    private static int previous;

    static boolean ready() {
        int source = glGetInteger(GL_DRAW_FRAMEBUFFER_BINDING);
        // Binding 0 is the default framebuffer, whose colour buffer cannot be attached elsewhere,
        // so nothing is set up.
        if (source == 0) {
            return false;
        }
        // Only a texture colour attachment can be shared; a renderbuffer or an empty attachment
        // makes it return false.
        if (glGetFramebufferAttachmentParameteri(GL_DRAW_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE)
                != GL_TEXTURE) {
            return false;
        }
        // A non-zero face means a cube-map face is attached, which the plain 2D attach below
        // cannot reproduce.
        if (glGetFramebufferAttachmentParameteri(GL_DRAW_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_FRAMEBUFFER_ATTACHMENT_TEXTURE_CUBE_MAP_FACE)
                != 0) {
            return false;
        }
        int colorTexture = glGetFramebufferAttachmentParameteri(
                GL_DRAW_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME);
        // The size query reads whatever is bound to GL_TEXTURE_2D, so the caller's binding is
        // saved and put back straight after.
        int boundTexture = glGetInteger(GL_TEXTURE_BINDING_2D);
        glBindTexture(GL_TEXTURE_2D, colorTexture);
        int colorWidth = glGetTexLevelParameteri(GL_TEXTURE_2D, 0, GL_TEXTURE_WIDTH);
        int colorHeight = glGetTexLevelParameteri(GL_TEXTURE_2D, 0, GL_TEXTURE_HEIGHT);
        glBindTexture(GL_TEXTURE_2D, boundTexture);
        if (colorWidth <= 0 || colorHeight <= 0) {
            return false;
        }
        if (framebuffer == 0) {
            framebuffer = glGenFramebuffers();
            depth = glGenRenderbuffers();
        }
        // Attachment calls act on the bound draw framebuffer, so the private one is bound here and
        // the finally block restores the source binding on every return path.
        glBindFramebuffer(GL_DRAW_FRAMEBUFFER, framebuffer);
        try {
            // Depth storage is reallocated only when the colour size changes, for example from
            // 1920x1080 to 1280x720; the caller's renderbuffer binding is kept around the
            // allocation.
            if (colorWidth != width || colorHeight != height) {
                int renderbuffer = glGetInteger(GL_RENDERBUFFER_BINDING);
                glBindRenderbuffer(GL_RENDERBUFFER, depth);
                glRenderbufferStorage(GL_RENDERBUFFER, GL_DEPTH_COMPONENT24, colorWidth, colorHeight);
                glBindRenderbuffer(GL_RENDERBUFFER, renderbuffer);
                width = colorWidth;
                height = colorHeight;
                // A resize can recreate the colour texture under the same name, so it is attached
                // again below.
                color = 0;
            }
            if (colorTexture != color) {
                glFramebufferTexture2D(GL_DRAW_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, colorTexture, 0);
                color = colorTexture;
            }
            // Completeness is what tells the caller whether begin may be used this frame.
            glFramebufferRenderbuffer(GL_DRAW_FRAMEBUFFER, GL_DEPTH_ATTACHMENT, GL_RENDERBUFFER, depth);
            return glCheckFramebufferStatus(GL_DRAW_FRAMEBUFFER) == GL_FRAMEBUFFER_COMPLETE;
        } finally {
            glBindFramebuffer(GL_DRAW_FRAMEBUFFER, source);
        }
    }

    /**
     * Expects ready to have returned true. The projection times model-view matrix maps a cube
     * spanning -1 to 1 on each axis into clip space; its eight corners bound the depth region to
     * clear.
     */
    static void begin(Matrix4f modelViewMatrix, Matrix4f projectionMatrix) {
        previous = glGetInteger(GL_DRAW_FRAMEBUFFER_BINDING);
        glBindFramebuffer(GL_DRAW_FRAMEBUFFER, framebuffer);
        try (var stack = MemoryStack.stackPush()) {
            var viewport = stack.mallocInt(4);
            var scissor = stack.mallocInt(4);
            glGetIntegerv(GL_VIEWPORT, viewport);
            glGetIntegerv(GL_SCISSOR_BOX, scissor);
            boolean enabled = glIsEnabled(GL_SCISSOR_TEST);
            var clip = new Matrix4f(projectionMatrix).mul(modelViewMatrix);
            double minX = 1.0;
            double minY = 1.0;
            double maxX = -1.0;
            double maxY = -1.0;
            boolean unbounded = false;
            for (int z : new int[] {-1, 1}) {
                for (int y : new int[] {-1, 1}) {
                    for (int x : new int[] {-1, 1}) {
                        var corner = clip.transform(new Vector4f(x, y, z, 1.0f));
                        // A corner at or behind the eye (w <= 0) has no usable projection, so the
                        // whole viewport is cleared instead.
                        if (corner.w <= 0.0f) {
                            unbounded = true;
                        } else {
                            minX = Math.min(minX, corner.x / corner.w);
                            maxX = Math.max(maxX, corner.x / corner.w);
                            minY = Math.min(minY, corner.y / corner.w);
                            maxY = Math.max(maxY, corner.y / corner.w);
                        }
                    }
                }
            }
            // NDC is mapped to viewport pixels and widened by a 2-pixel margin; with an
            // 800-pixel-wide viewport and minX = -0.5, x0 = floor(0.25 * 800) - 2 = 198.
            int x0 = unbounded ? 0 : (int) Math.floor((minX + 1.0) * 0.5 * viewport.get(2)) - 2;
            int y0 = unbounded ? 0 : (int) Math.floor((minY + 1.0) * 0.5 * viewport.get(3)) - 2;
            int x1 = unbounded ? viewport.get(2) : (int) Math.ceil((maxX + 1.0) * 0.5 * viewport.get(2)) + 2;
            int y1 = unbounded ? viewport.get(3) : (int) Math.ceil((maxY + 1.0) * 0.5 * viewport.get(3)) + 2;
            // Clamping keeps the box inside the viewport with x1 >= x0 and y1 >= y0, so glScissor
            // never gets a negative size.
            x0 = Math.clamp(x0, 0, viewport.get(2));
            y0 = Math.clamp(y0, 0, viewport.get(3));
            x1 = Math.clamp(x1, x0, viewport.get(2));
            y1 = Math.clamp(y1, y0, viewport.get(3));
            glEnable(GL_SCISSOR_TEST);
            // Scissor coordinates are window-relative, so the viewport origin is added to the
            // viewport-relative box.
            glScissor(viewport.get(0) + x0, viewport.get(1) + y0, x1 - x0, y1 - y0);
            glClear(GL_DEPTH_BUFFER_BIT);
            // The caller's box and enable flag come back immediately, so only the depth clear is
            // confined.
            glScissor(scissor.get(0), scissor.get(1), scissor.get(2), scissor.get(3));
            if (!enabled) {
                glDisable(GL_SCISSOR_TEST);
            }
        }
    }

    static void end() {
        // Without a preceding begin this binds whatever previous holds, initially 0.
        glBindFramebuffer(GL_DRAW_FRAMEBUFFER, previous);
    }

    /**
     * Needs the GL context current; afterwards width and height are 0, so the next ready
     * reallocates depth storage.
     */
    static void reset() {
        if (framebuffer != 0) {
            glDeleteFramebuffers(framebuffer);
        }
        if (depth != 0) {
            glDeleteRenderbuffers(depth);
        }
        framebuffer = width = height = color = depth = 0;
    }

    private SkyRockDepth() {
    }
}
