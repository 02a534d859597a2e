/*
 * Draws a supernova as one additive batch of quads: 192 random rays around the centre, then
 * concentric rings in a plane facing the camera origin. The rays come from a seeded random source,
 * so the same seed gives the same burst every frame, and only a slow pulse changes with seconds.
 * The method sets shader, blend, cull and depth-mask state before drawing, and afterwards turns
 * culling back on and sets alpha blending. supernovaDraws counts the calls.
 */
package com.obrolio.stellarascent.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.SplittableRandom;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaterniond;
import org.joml.Vector3d;

final class StellarPhenomenaRenderer {
	static long supernovaDraws;

	static void supernova(Matrix4f matrix, Vec3 center, double radius, Quaterniond rotation,
			long seed, double seconds) {
		RenderSystem.setShader(GameRenderer::getPositionColorShader);
		RenderSystem.enableBlend();
		SkyBlend.additive();
		RenderSystem.disableCull();
		RenderSystem.depthMask(false);
		BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
		SplittableRandom random = new SplittableRandom(seed);
		// Length pulses by plus or minus 2.5 percent over time.
		double pulse = 1.0 + 0.025 * Math.sin(seconds * 0.35);
		for (int i = 0; i < 192; i++) {
			// A uniform z with a uniform angle and r = sqrt(1 - z^2) gives directions spread
			// evenly over the sphere, then rotated by rotation.
			double z = random.nextDouble(-1.0, 1.0), angle = random.nextDouble(Math.PI * 2.0);
			double r = Math.sqrt(1.0 - z * z);
			Vector3d axis = new Vector3d(r * Math.cos(angle), z, r * Math.sin(angle)).rotate(rotation);
			double length = radius * pulse * random.nextDouble(0.65, 1.7);
			double width = radius * random.nextDouble(0.008, 0.035);
			// Crosses the axis with +y, or with +x when the axis is nearly vertical, so the cross
			// product never collapses to zero.
			Vector3d tangent = new Vector3d(axis).cross(Math.abs(axis.y) < 0.9
				? new Vector3d(0.0, 1.0, 0.0) : new Vector3d(1.0, 0.0, 0.0)).normalize().mul(width);
			for (int part = 0; part < 6; part++) {
				// Six consecutive segments run from 0.12 to 1.02 of the ray length; for example,
				// part 0 spans 0.12 to 0.27 and part 5 spans 0.87 to 1.02.
				double a = 0.12 + part * 0.15, c = a + 0.15;
				int color = part < 2 ? 0xD5EFFF : (part < 4 ? 0xFFD6A0 : 0xFF6638);
				// The last segment is fully transparent, so the ray fades out at its tip.
				int alpha = part == 5 ? 0 : (part < 2 ? 185 : 105);
				for (int corner = 0; corner < 4; corner++) {
					double t = corner >= 2 ? c : a;
					double side = corner == 1 || corner == 2 ? 1.0 : -1.0;
					// Half-width grows with distance along the ray as (0.30 + t) times tangent.
					Vector3d p = new Vector3d(axis).mul(length * t).fma(side * (0.30 + t), tangent).add(center.x, center.y, center.z);
					UniverseRenderer.vertex(b, matrix, new Vec3(p.x, p.y, p.z))
						.setColor(color >> 16 & 255, color >> 8 & 255, color & 255, alpha);
				}
			}
		}
		// The rings face the origin, where the camera sits in this matrix space; a centre at the
		// origin falls back to -z.
		Vector3d forward = new Vector3d(center.x, center.y, center.z);
		if (forward.lengthSquared() < 1.0E-20) forward.set(0.0, 0.0, -1.0); else forward.normalize();
		Vector3d right = new Vector3d(forward).cross(0.0, 1.0, 0.0);
		if (right.lengthSquared() < 1.0E-8) right.set(1.0, 0.0, 0.0);
		right.normalize();
		Vector3d up = new Vector3d(right).cross(forward).normalize();
		// Each radius pairs with the alpha at that edge, and each ring blends between its inner
		// and outer alpha. The 0.35 to 0.95 band has alpha 0 at both edges, leaving a gap between
		// core and halo.
		double[] radii = { 0.0, 0.06, 0.16, 0.35, 0.95, 1.02, 1.08, 1.16 };
		int[] alphas = { 255, 255, 180, 0, 0, 65, 35, 0 };
		for (int ring = 0; ring < radii.length - 1; ring++) {
			for (int segment = 0; segment < 96; segment++) for (int corner = 0; corner < 4; corner++) {
				// Corners 1 and 2 lie on the outer edge, and corners 2 and 3 lie at the next angle
				// step.
				int edge = corner == 1 || corner == 2 ? ring + 1 : ring;
				double theta = (segment + (corner >= 2 ? 1 : 0)) * Math.PI * 2.0 / 96.0;
				Vector3d p = new Vector3d(center.x, center.y, center.z)
					.fma(radius * radii[edge] * Math.cos(theta), right)
					.fma(radius * radii[edge] * Math.sin(theta), up);
				int color = ring < 3 ? 0xE9F6FF : 0xFFA268;
				UniverseRenderer.vertex(b, matrix, new Vec3(p.x, p.y, p.z))
					.setColor(color >> 16 & 255, color >> 8 & 255, color & 255, alphas[edge]);
			}
		}
		BufferUploader.drawWithShader(b.buildOrThrow());
		supernovaDraws++;
		RenderSystem.enableCull();
		SkyBlend.alpha();
	}

	private StellarPhenomenaRenderer() {}
}
