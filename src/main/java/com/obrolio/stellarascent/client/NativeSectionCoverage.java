/*
 * Keeps, per window UUID, a texture stacking one 80-by-80 plane per section vertically, with white
 * pixels marking ready columns, and binds it to a shader. Calls run in order: `begin` selects or
 * creates the window's volume and makes it the writing target, `clearColumn` and `ready` record
 * edits, and `upload` publishes those edits into the image, sends the texture and ends writing.
 * `bind` passes the volume's height offset and section range to a shader, and `reset` closes every
 * texture. Upload counters feed `validateUploads`.
 */
package com.obrolio.stellarascent.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.DynamicTexture;

/**
 * Per-window section coverage textures: each window owns an 80&times;80 column plane per
 * section over its own section bounds, marking which columns are ready. At most nine
 * windows are kept; the least recently accessed one is evicted first.
 */
final class NativeSectionCoverage {
    private static final int SIZE = 80;
    /**
     * Partial uploads are on unless the property is set false or the reference-uploads property is
     * set.
     */
    private static final boolean PARTIAL_UPLOADS =
            Boolean.parseBoolean(System.getProperty(
                    "stellarascent.partialNativeCoverageUploads", "true"))
                    && !Boolean.getBoolean("stellarascent.referenceNativeCoverageUploads");
    private record Volume(DynamicTexture texture, int bottom, int count,
            long originHeight, SectionCoverageEdits edits,
            CoverageTextureChanges uploads) {}
    /**
     * Access order means every `get` or `put` moves the entry to the end, so the first entry is
     * the least recently used.
     */
    private static final LinkedHashMap<UUID, Volume> views = new LinkedHashMap<>(16, .75f, true);
	private static Volume writing;
	private static boolean changed;
	private static long partialUploads;
	private static long fullUploads;
	private static long actualPixels;
	private static long originalPixels;
	static boolean has(UUID window, long originHeight) {
		Volume v = views.get(window);
		return v != null && v.originHeight == originHeight;
	}

	/**
	 * Returns true only when the previous contents were kept. A section count outside 1..512 drops
	 * the window's texture and clears the writing target, so later `ready` and `upload` calls do
	 * nothing.
	 */
	static boolean begin(UUID window, int bottom, int top, long originHeight, boolean preserve) {
		int count = top - bottom;
		Volume old = views.get(window);
		if (count <= 0 || count > 512) {
			if (old != null) {
				old.texture.close();
				views.remove(window);
			}
			writing = null;
			return false;
		}
		// Contents are kept only when bottom, count and origin height all match the existing
		// volume.
		preserve = preserve && old != null && old.bottom == bottom && old.count == count
				&& old.originHeight == originHeight;
		// A changed shape needs a new texture. A changed origin height alone reuses the texture
		// but is not preserved, so it is cleared by `fillRect` below.
		if (old == null || old.bottom != bottom || old.count != count)  {
			if (old != null) old.texture.close();
			old = new Volume(new DynamicTexture(SIZE, SIZE * count, false), bottom, count,
					originHeight, new SectionCoverageEdits(SIZE * SIZE, count),
					PARTIAL_UPLOADS ? new CoverageTextureChanges(SIZE, SIZE * count)
							: null);
			old.texture.setFilter(false, false);
		} else old = new Volume(old.texture, bottom, count, originHeight,
				old.edits, old.uploads);
		views.put(window, old);
		writing = old;
		// A non-preserved begin forces an upload even if no column edits follow.
		changed = !preserve;
		old.edits.begin(preserve);
		if (PARTIAL_UPLOADS) old.uploads.begin(!preserve);
		if (!preserve) old.texture.getPixels().fillRect(0, 0, SIZE, SIZE * count, 0);
		// Evicts least recently used windows down to nine; the window just put is last, so it
		// survives.
		while (views.size() > 9) {
			Iterator<Map.Entry<UUID, Volume>> it = views.entrySet().iterator();
			Map.Entry<UUID, Volume> eldest = it.next();
			eldest.getValue().texture.close();
			it.remove();
		}
		return preserve;
	}

	static void clearColumn(int x, int z) {
		if (writing == null) return;
		// The column index is z * 80 + x; x and z are expected in 0..79 and are not range-checked
		// here.
		writing.edits.clear(z * SIZE + x);
	}

    static void ready(int x, int z, int section) {
        if (writing == null) return;
        // Sections outside the window's range are ignored; others become a plane offset from
        // `bottom`.
        if (section < writing.bottom || section >= writing.bottom + writing.count) return;
        writing.edits.ready(z * SIZE + x, section - writing.bottom);
    }

	static void upload() {
        if (writing != null) {
			NativeImage image = writing.texture.getPixels();
			changed |= writing.edits.publish((column, sy, ready) -> {
                    // Decodes the column and plane into image coordinates: column 165 on plane 2
                    // gives x = 5 and y = 2 + 160 = 162.
                    int x = column % SIZE, y = column / SIZE + sy * SIZE;
                    image.setPixelRGBA(x, y, ready ? 0xffffffff : 0);
					if (PARTIAL_UPLOADS) writing.uploads.changed(x, y);
                });
			if (changed) {
				if (PARTIAL_UPLOADS) {
					// Comparing uploaded pixels with the full image size classifies each upload as
					// partial or full for the validation totals.
					long full = (long) image.getWidth() * image.getHeight();
					long pixels = NativeCoverageTextureUpload.upload(writing.texture,
							writing.uploads.rectangle());
					if (pixels < full) partialUploads++; else fullUploads++;
					actualPixels += pixels;
					originalPixels += full;
				} else writing.texture.upload();
			}
        }
        // Clearing the target makes later edits no-ops until the next `begin`.
        writing = null;
    }

	static int[] snapshot(UUID window) {
		Volume v = views.get(window);
		if (v == null) return new int[0];
		NativeImage image = v.texture.getPixels();
        int[] pixels = new int[SIZE * SIZE * v.count];
        for (int i = 0; i < pixels.length; i++)
            pixels[i] = image.getPixelRGBA(i % SIZE, i / SIZE);
        return pixels;
	}

	static void validateUploads(UUID window) {
		Volume volume = views.get(window);
		if (volume == null)
				throw new IllegalStateException(
						"No live native coverage texture for upload proof");
		NativeCoverageUploadValidation.validate(volume.texture,
				PARTIAL_UPLOADS, partialUploads, fullUploads,
				actualPixels, originalPixels);
	}

	static void bind(ShaderInstance shader, UUID window,
			boolean active, double originHeight) {
		// An inactive or unknown window binds zeros and sampler 0; the fourth uniform component is
		// 1 only when a volume is bound.
		Volume volume = active ? views.get(window) : null;
        if (volume == null) {
			shader.safeGetUniform("NativeSectionInfo").set(0.0F, 0.0F, 0.0F, 0.0F);
            shader.setSampler("NativeSections", 0);
        } else {
			// The first component is how far the current origin height has moved since this volume
			// was written.
			shader.safeGetUniform("NativeSectionInfo").set(
					(float) (originHeight - volume.originHeight),
					volume.bottom, volume.count, 1.0F);
            shader.setSampler("NativeSections", volume.texture.getId());
        }
    }

	static void reset() {
		views.values().forEach(v -> v.texture.close());
		views.clear();
		writing = null;
	}

	private NativeSectionCoverage() {
	}
}
