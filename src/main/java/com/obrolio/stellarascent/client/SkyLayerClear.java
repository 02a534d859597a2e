/*
 * Lets a caller-supplied draw write every colour channel across the whole target. clear lifts the
 * scissor test and any partial colour mask, runs the draw, then puts both back in finally blocks,
 * even if the draw throws. fullWrites and restoreWrites do the same for the mask alone and must be
 * called as a pair: the first packs the mask into an int and opens all channels, the second
 * unpacks that int to reinstate it.
 */
package com.obrolio.stellarascent.client;

import static org.lwjgl.opengl.GL11.GL_COLOR_WRITEMASK;
import static org.lwjgl.opengl.GL11.GL_SCISSOR_TEST;
import static org.lwjgl.opengl.GL11.glColorMask;
import static org.lwjgl.opengl.GL11.glDisable;
import static org.lwjgl.opengl.GL11.glEnable;
import static org.lwjgl.opengl.GL11.glGetBooleanv;
import static org.lwjgl.opengl.GL11.glIsEnabled;

import org.lwjgl.system.MemoryStack;

/**
 * Runs a clear pass with scissoring disabled while scene colour writing is
 * temporarily restored.
 */
final class SkyLayerClear {
    /**
     * Bit i is set when channel i (red, green, blue, alpha) was writable, so a fully open mask
     * gives 15 and a mask with only alpha off gives 1|2|4 = 7.
     */
    static int fullWrites() {
        try (var stack = MemoryStack.stackPush()) {
            var mask = stack.malloc(4);
            glGetBooleanv(GL_COLOR_WRITEMASK, mask);
            int result = 0;
            for (int i = 0; i < 4; i++) {
                if (mask.get(i) != 0) {
                    result |= 1 << i;
                }
            }
            glColorMask(true, true, true, true);
            return result;
        }
    }

    static void restoreWrites(int writes) {
        glColorMask((writes & 1) != 0, (writes & 2) != 0, (writes & 4) != 0, (writes & 8) != 0);
    }

    static void clear(Runnable drawQuad) {
        // The scissor state is read before anything changes, so the outer finally re-enables it
        // only if it was on.
        boolean scissor = glIsEnabled(GL_SCISSOR_TEST);
        if (scissor) {
            glDisable(GL_SCISSOR_TEST);
        }
        try (var stack = MemoryStack.stackPush()) {
            var mask = stack.malloc(4);
            glGetBooleanv(GL_COLOR_WRITEMASK, mask);
            boolean red = mask.get(0) != 0;
            boolean green = mask.get(1) != 0;
            boolean blue = mask.get(2) != 0;
            boolean alpha = mask.get(3) != 0;
            // The mask is touched only when some channel is off, so the common all-open case
            // issues no extra mask calls.
            boolean restricted = !red || !green || !blue || !alpha;
            if (restricted) {
                glColorMask(true, true, true, true);
            }
            try {
                drawQuad.run();
            } finally {
                if (restricted) {
                    glColorMask(red, green, blue, alpha);
                }
            }
        } finally {
            if (scissor) {
                glEnable(GL_SCISSOR_TEST);
            }
        }
    }

    private SkyLayerClear() {
    }
}
