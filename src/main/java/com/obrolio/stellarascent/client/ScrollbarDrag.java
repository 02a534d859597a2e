package com.obrolio.stellarascent.client;

/** Converts a dragged scrollbar thumb position back into a rounded value. */
public final class ScrollbarDrag {
    public static int value(double mouse, double top, double height, double thumb, double grab, int maximum) {
        if (maximum <= 0 || height <= thumb) {
            return 0;
        }
        // Fraction of the track travelled by the thumb's grab point, clamped to 0..1; e.g. offset
        // 50 on a 100 track with maximum 10 gives 5.
        return (int) Math.round(Math.clamp((mouse - top - grab) / (height - thumb), 0, 1) * maximum);
    }

    private ScrollbarDrag() {
    }
}
