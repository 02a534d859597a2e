package com.obrolio.stellarascent.world.huge;

/// Decides whether the native surface, rather than the preview, owns the view:
/// only for a local viewer on the same body at or below 1536 blocks altitude.
public final class SurfacePreviewOwnership {
	public static boolean nativeSurface(boolean local, boolean sameBody, double altitude) {
		// A NaN or infinite altitude makes this false, so the preview keeps the view.
		return local && sameBody && Double.isFinite(altitude)
				&& altitude <= 1536.0;
	}

	private SurfacePreviewOwnership() {
	}
}
