/*
 * Builds the small cube lists that render a boss's ornament trait. cubes starts with a shared base
 * block and appends trait-specific pieces for the six traits that supports accepts; any other
 * trait yields only the base. head reports whether the ornament sits on the head, which holds for
 * every trait except the quill mantle and the paddle tail.
 */
package com.obrolio.stellarascent.world.huge;

import java.util.ArrayList;
import java.util.List;

/** Compact procedural ornaments built from a boss's feature trait. */
public final class AlienOrnaments {
	/**
	 * Axis-aligned box given as an origin corner, then width, height and depth, plus a material
	 * index.
	 */
	public record Cube(float x, float y, float z, float w, float h, float d, int material) {}

	public static boolean supports(AlienTraits.Trait trait) {
		return trait == AlienTraits.Trait.VIBRISSAE || trait == AlienTraits.Trait.ANTLER_CROWN || trait == AlienTraits.Trait.QUILL_MANTLE
				|| trait == AlienTraits.Trait.VENT_SACS || trait == AlienTraits.Trait.PADDLE_TAIL || trait == AlienTraits.Trait.PETAL_CREST;
	}
	public static boolean head(AlienTraits.Trait trait) { return trait != AlienTraits.Trait.QUILL_MANTLE && trait != AlienTraits.Trait.PADDLE_TAIL; }

	/**
	 * Narrows the double arithmetic to the record's float fields.
	 */
	private static void add(List<Cube> cubes, double x, double y, double z, double width, double height, double depth, int material) {
		cubes.add(new Cube((float) x, (float) y, (float) z, (float) width, (float) height, (float) depth, material));
	}

	public static List<Cube> cubes(AlienTraits.Trait trait) {
		ArrayList<Cube> cubes = new ArrayList<>();
		add(cubes, -0.35, -0.25, -0.3, 0.7, 0.5, 0.6, 2); // shared base block
		switch (trait) {
			case VIBRISSAE -> {
				add(cubes, -0.35, -0.6, -0.3, 0.7, 1.2, 0.6, 1);
				// Three whisker rows per side at y −0.45, 0 and 0.45, each a shaft plus an offset
				// tip, making 14 cubes together with the base and the snout.
				for (int side : new int[] {-1, 1}) for (int i = 0; i < 3; i++) {
					double y = (i - 1) * 0.45;
					add(cubes, side < 0 ? -2.0 : 0.0, y, -0.1, 2.2, 0.18, 0.22, 7);
					add(cubes, side < 0 ? -3.4 : 1.8, y - 0.2, -0.4, 1.6, 0.18, 0.6, 7); // raked tip
				}
			}
			case ANTLER_CROWN -> {
				for (int side : new int[] {-1, 1}) {
					add(cubes, side < 0 ? -1.1 : 0.0, -0.4, -0.25, 1.1, 0.6, 0.5, 2);
					for (int i = 0; i < 4; i++) {
						// Each tine sits one unit further along negative y and 0.4 further out; i
						// = 3 lands at x ±2.0, y −4.2.
						double x = side * (0.8 + i * 0.4), y = -1.2 - i;
						add(cubes, x - 0.3, y, -0.3, 0.6, 1.2, 0.6, 7);
						// Side branches start at the second tine and extend away from the centre
						// line on each side.
						if (i > 0) add(cubes, side < 0 ? x - 1.0 : x, y + 0.1, -0.25, 1.3, 0.4, 0.5, 7);
					}
				}
			}
			case QUILL_MANTLE -> {
				add(cubes, -1.0, -0.3, -0.1, 2.0, 0.6, 5.0, 2);
				// Odd rows are 0.4 taller, and rows step one unit along z across the 5-deep back
				// plate.
				for (int i = 0; i < 5; i++) for (int side : new int[] {-1, 1}) {
					add(cubes, side < 0 ? -1.7 : 0.0, -1.2 - (i % 2) * 0.4, i, 1.7, 1.2 + (i % 2) * 0.4, 0.55, 2);
					add(cubes, side < 0 ? -1.8 : 0.6, -1.8 - (i % 2) * 0.4, i + 0.1, 1.2, 0.7, 0.3, 7); // high quill tips
				}
			}
			case VENT_SACS -> {
				add(cubes, -1.4, -0.15, -0.2, 2.8, 0.3, 0.4, 2);
				for (int side : new int[] {-1, 1}) {
					add(cubes, side < 0 ? -1.8 : 0.5, -0.6, -0.6, 1.3, 1.5, 1.2, 1);
					add(cubes, side < 0 ? -1.55 : 0.75, -0.75, -0.4, 0.8, 0.2, 0.8, 3); // small valve
				}
			}
			case PADDLE_TAIL -> {
				add(cubes, -0.4, -0.3, 0.0, 0.8, 0.6, 2.3, 2);
				for (int i = 0; i < 4; i++) {
					// Width follows a sine arch of about 2.54, 3.12, 3.12 and 2.54 for i = 0–3,
					// widest in the middle; each blade spans −width to +width.
					double width = 1.6 + Math.sin((i + 1) * Math.PI / 5.0) * 1.6;
					add(cubes, -width, -0.3, 1.5 + i, width * 2.0, 0.6, 1.2, 3);
					add(cubes, -0.15, -0.4, 1.5 + i, 0.3, 0.2, 1.2, 2);
				}
			}
			case PETAL_CREST -> {
				for (int i = 0; i < 7; i++) {
					// Seven petals run from x −1.95 to 1.95, tallest at 3.4 in the centre and 1.75
					// at the ends.
					double x = (i - 3) * 0.65, height = 3.4 - Math.abs(i - 3) * 0.55;
					// The stem reaches from the petal's x to just past the centre line; for
					// example, i = 0 spans −2.15 to 0.2.
					add(cubes, Math.min(0.0, x) - 0.2, -0.25, -0.1, Math.abs(x) + 0.4, 0.5, 0.3, 2);
					add(cubes, x - 0.45, -height, -0.2, 0.9, height, 0.5, 3);
					add(cubes, x - 0.12, -height - 0.1, -0.3, 0.24, height + 0.1, 0.25, 7);
				}
			}
			default -> {}
		}
		// Callers get an unmodifiable list.
		return List.copyOf(cubes);
	}

	private AlienOrnaments() {}
}
