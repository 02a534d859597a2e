/*
 * Pure functions for the solar glare pass. project turns a light direction into normalized screen
 * coordinates, an on-screen radius and a facing term. The other functions turn that projection and
 * the sky conditions into a glare strength, a corona size and a screen rectangle covering the
 * glare and its ghosts. Non-finite or out-of-range input yields null or zero, except in bounds,
 * which throws on a bad aspect.
 */
package com.obrolio.stellarascent.client;

import org.joml.Matrix4dc;
import org.joml.Matrix4fc;
import org.joml.Vector3d;

/** Pure camera projection and physical Sun-glare response. */
final class SolarGlareMath {
   record Projection(double u, double v, double radius, double facing) {
   }

   record Bounds(float left, float bottom, float right, float top) { // Normalized screen rectangle.

   }

   private SolarGlareMath() {
   }

   static Projection project(double sunX, double sunY, double sunZ, double radians, Matrix4dc modelView, Matrix4fc projection) {
      // Only the direction is transformed, so the view translation plays no part.
      Vector3d cam = modelView.transformDirection(new Vector3d(sunX, sunY, sunZ));
      double distance = cam.length();
      if (!cam.isFinite() || distance <= 0 || !Double.isFinite(radians) || radians <= 0) return null;

      // Clip w comes from the projection's fourth row. A value at or below zero means the
      // direction is behind the camera, so no projection is returned.
      double clipW = projection.m03() * cam.x + projection.m13() * cam.y + projection.m23() * cam.z;
      if (clipW <= 0 || !Double.isFinite(clipW)) return null;
      double clipU = projection.m00() * cam.x + projection.m10() * cam.y + projection.m20() * cam.z;
      double clipV = projection.m01() * cam.x + projection.m11() * cam.y + projection.m21() * cam.z;
      // Perspective divide, then a remap from -1..1 to 0..1. For example, clipU/clipW of 0.5 gives
      // u 0.75.
      double u = 0.5 + 0.5 * clipU / clipW;
      double v = 0.5 + 0.5 * clipV / clipW;
      // For a small angle the vertical NDC offset is about m11 times that angle, and halving
      // converts it to the 0..1 range. For example, m11 of 2 and 0.01 radians give 0.01.
      double radius = Math.abs(projection.m11()) * radians * 0.5;
      return !Double.isFinite(u) || !Double.isFinite(v) || !Double.isFinite(radius) ? null
         : new Projection(u, v, radius, -cam.z / distance);
   }

   static boolean onScreen(Projection p) {
      // Strictly inside the unit square and in front of the camera. A null projection is treated
      // as off screen.
      return p != null && p.u > 0 && p.u < 1 && p.v > 0 && p.v < 1 && p.facing > 0;
   }

   static boolean emitting(boolean representedByStar, double luminositySolar) {
      // Only a star with finite, positive luminosity produces glare.
      return representedByStar && Double.isFinite(luminositySolar) && luminositySolar > 0;
   }

   static double smooth(double current, double target, double seconds) {
      if (!Double.isFinite(current) || !Double.isFinite(target) || !Double.isFinite(seconds)) return 0;
      current = Math.clamp(current, 0, 1);
      target = Math.clamp(target, 0, 1);
      // Closing is immediate; reopening eases in over a short time instead of flashing.
      return target <= current ? target : current + (target - current) * reopen(seconds);
   }

   static double reopen(double seconds) {
      // seconds is capped at 0.25, so one long frame closes at most about 95% of the gap (1 -
      // e^(-0.25/0.085)). A 0.085 s frame closes about 63%.
      return -Math.expm1(-Math.clamp(seconds, 0, 0.25) / 0.085);
   }

   static double transmission(double altitude, double apparentRadius, double eclipse, double cloud, double rain, double thunder) {
      if (!Double.isFinite(altitude) || !Double.isFinite(apparentRadius) || !Double.isFinite(eclipse)
         || !Double.isFinite(cloud) || !Double.isFinite(rain) || !Double.isFinite(thunder)) return 0;
      // The horizon factor ramps from 0 to 1 as altitude plus apparent radius (capped at 0.1) goes
      // from -0.015 to 0.035.
      double horizon = smoothStep(-0.015, 0.035, altitude + Math.clamp(apparentRadius, 0, 0.1D));
      // The cloud value is clamped and raised to the fourth power, so 0.5 gives 0.0625.
      double clearSky = Math.pow(Math.clamp(cloud, 0, 1), 4);
      // Rain at 1 alone gives e^-2.6, about 0.074. Thunder at 1 alone gives e^-3.5, about 0.030.
      double weather = Math.exp(-2.6 * Math.clamp(rain, 0, 1) - 3.5 * Math.clamp(thunder, 0, 1));
      return horizon * Math.clamp(eclipse, 0, 1) * clearSky * weather;
   }

   static double strength(Projection p, double apparentRadius, double visibility) {
      if (!onScreen(p) || !Double.isFinite(apparentRadius) || apparentRadius <= 0 || !Double.isFinite(visibility)) return 0;
      // Fades strength out over the last 0.055 of screen width or height next to any edge.
      double edge = smoothStep(0, 0.055, Math.min(Math.min(p.u, 1 - p.u), Math.min(p.v, 1 - p.v)));
      // Square root of the apparent radius over 0.00465, limited to 0.12..1.35. A radius of
      // exactly 0.00465 gives 1.
      double physicalSize = Math.clamp(Math.sqrt(apparentRadius / 0.00465), 0.12, 1.35);
      // A projected radius above 0.02 divides the strength. For example, a radius of 0.05 gives a
      // divisor of 1.48.
      double offCenterRaySpreading = 1 + Math.max(0D, p.radius - 0.02) * 16;
      return Math.clamp(visibility, 0, 1) * edge * physicalSize / offCenterRaySpreading;
   }

   static double corona(Projection p) {
      return Math.clamp(p.radius * 9.0, 0.035, 0.115);
   }

   static Bounds bounds(Projection p, double aspect) {
      if (!Double.isFinite(aspect) || aspect <= 0) throw new IllegalArgumentException("Glare aspect");
      double radius = corona(p);
      // Horizontal extents are divided by aspect so the rectangle spans equal pixel distances both
      // ways. Each side reaches at least 0.32 horizontally (before aspect) and 0.23 vertically.
      double dx = Math.max(0.32, radius * 2.1) / aspect;
      double dy = Math.max(0.23, radius * 2.1);
      double minX = p.u - dx;
      double maxX = p.u + dx;
      double minY = p.v - dy;
      double maxY = p.v + dy;
      double px = p.u - 0.5, py = p.v - 0.5;
      // Ghosts lie on the line through the screen center, at -0.45, -0.90 and 0.4 times the
      // source's offset, and the box grows to include each ghost's radius. For example, a source
      // at u 0.9 puts ghosts at u 0.32, 0.14 and 0.66.
      for (double factor : new double[]{-0.45, -0.90, 0.4}) {
         double u = 0.5 + px * factor;
         double v = 0.5 + py * factor;
         double ghost = radius * 0.70;
         minX = Math.min(minX, u - ghost / aspect);
         maxX = Math.max(maxX, u + ghost / aspect);
         minY = Math.min(minY, v - ghost);
         maxY = Math.max(maxY, v + ghost);
      }
      return new Bounds((float) Math.clamp(minX, 0, 1), (float) Math.clamp(minY, 0, 1),
         (float) Math.clamp(maxX, 0, 1), (float) Math.clamp(maxY, 0, 1));
   }

   private static double smoothStep(double low, double high, double value) {
      // The standard smoothstep curve. Every caller passes high above low, so the divisor is never
      // zero.
      double t = Math.clamp((value - low) / (high - low), 0, 1);
      return t * t * (3 - 2 * t);
   }
}
