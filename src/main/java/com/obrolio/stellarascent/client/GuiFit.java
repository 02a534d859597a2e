package com.obrolio.stellarascent.client;

import net.minecraft.client.gui.screens.Screen;

/** Menu viewport lookup and a thread-local render-scope handoff. */
public final class GuiFit {
    private static final ThreadLocal<GuiViewport> RENDERING = new ThreadLocal<>();

    private GuiFit() {}

    /** Returns this screen's viewport without performing layout work. */
    public static GuiViewport viewport(Screen screen) {
        return screen instanceof FittedMenu fitted ? fitted.stellarAscent$viewport() : null;
    }

    /** Calculates a fitted viewport, or {@code null} for non-Stellar Ascent screens or screens without a registered minimum. */
    public static GuiViewport calculate(Screen screen, int screenWidth, int screenHeight) {
        // Only screens in this package can have a fitted viewport; any other screen yields null
        // even if its simple name matches an entry.
        if (!screen.getClass().getName().startsWith("com.obrolio.stellarascent.client.")) return null;
        GuiLayouts.Minimum minimum = GuiLayouts.MINIMUMS.get(screen.getClass().getSimpleName());
        return minimum == null ? null : GuiViewport.fit(screenWidth, screenHeight, minimum.width(), minimum.height());
    }

    /** Current render-scope viewport. */
    public static GuiViewport active() {
        return RENDERING.get();
    }

    /** Enters a menu-render scope and returns the previous value for nesting. */
    public static GuiViewport enter(GuiViewport viewport) {
        // Callers must pass the returned value to leave, which lets nested scopes unwind in order.
        GuiViewport previous = active();
        // A null viewport clears the slot rather than storing null, so active returns null outside
        // any scope.
        if (viewport == null) RENDERING.remove(); else RENDERING.set(viewport);
        return previous;
    }

    /** Leaves a menu-render scope, restoring the previous value. */
    public static void leave(GuiViewport previous) {
        if (previous == null) RENDERING.remove(); else RENDERING.set(previous);
    }
}
