// Plain stand-in for the host mod mezz.jei.common.util.ImmutableRect2i: only what this project calls.
package mezz.jei.common.util;

/** A rectangle on screen that does not change. */
public record ImmutableRect2i(int x, int y, int width, int height) {
    /** The rectangle with the given amount cut off its top. */
    public ImmutableRect2i cropTop(int amount) { amount = Math.max(0, Math.min(amount, height)); return new ImmutableRect2i(x, y + amount, width, height - amount); }
}
