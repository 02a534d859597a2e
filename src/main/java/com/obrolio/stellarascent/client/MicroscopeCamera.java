/*
 * Keeps a smoothly animated 2D view in which x and y are the world point at the view centre and a
 * screen offset p maps to x + p/(scale·zoom). Input methods set only targets; step eases the live
 * values toward them or, after zoomAt, holds the anchored world point under the pointer.
 */
package com.obrolio.stellarascent.client;

final class MicroscopeCamera {
    double x, y;
    double zoom = 1;
    double targetX, targetY;
    double targetZoom = 1;
    private double anchorX, anchorY, offsetX, offsetY;
    private boolean anchored;

    void zoomAt(double wheel, double px, double py, double scale) {
        anchorX = x + px / (scale * zoom);
        anchorY = y + py / (scale * zoom);
        offsetX = px;
        offsetY = py;
        // Each wheel notch scales the target zoom by e^0.22, about 1.25, and the result stays
        // within 1 to 10.
        targetZoom = Math.clamp(targetZoom * Math.exp(wheel * 0.22), 1, 10);
        anchored = true;
    }

    void pan(double dx, double dy, double scale) {
        anchored = false;
        targetX = Math.clamp(targetX - dx / (scale * zoom), -440, 440);
        targetY = Math.clamp(targetY - dy / (scale * zoom), -300, 300);
    }

    void focus(double px, double py) {
        anchored = false;
        targetX = px;
        targetY = py;
        targetZoom = Math.max(3.4, targetZoom);
    }

    void reset() {
        anchored = false;
        targetX = targetY = 0;
        targetZoom = 1;
    }

    void step(double seconds, double scale) {
        // dt is capped at 0.1 s, so one step closes at most about 78% of the gap; zoom eases in
        // log space.
        double amount = 1 - Math.exp(-15 * Math.clamp(seconds, 0, 0.1));
        zoom = Math.exp(Math.log(zoom) + (Math.log(targetZoom) - Math.log(zoom)) * amount);
        if (anchored) {
            x = anchorX - offsetX / (scale * zoom);
            y = anchorY - offsetY / (scale * zoom);
            targetX = x;
            targetY = y;
        } else {
            x += (targetX - x) * amount;
            y += (targetY - y) * amount;
        }
    }

    double worldX(double px, double scale) {
        return x + px / (scale * zoom);
    }

    double worldY(double py, double scale) {
        return y + py / (scale * zoom);
    }
}
