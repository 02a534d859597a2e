/*
 * Lets a section resort its translucent geometry from a camera position, or drop its current sort.
 */
package com.obrolio.stellarascent.client;

import net.minecraft.world.phys.Vec3;

public interface NativeTransparency {
	boolean stellarAscent$sortFrom(Vec3 camera);

	void stellarAscent$invalidateSort();
}
