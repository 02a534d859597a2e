/*
 * Decides which already-resident pages stay of interest when an observer moves between two patches
 * on the same surface face, and orders them for loading. Any difference in surface or face, or an
 * inverted, end or remote patch on either side, yields an empty plan. Each resident page inside
 * the after patch's bounds has its corner voxels mapped into the before patch's coordinates. It is
 * kept if that chunk-column range comes within radius of the observer's column. Results sort by
 * priority, 1 before 2 (pages knownAir flags get 2), then by squared column distance. The shorter
 * overload flags no page as air.
 */
package com.obrolio.stellarascent.world.huge;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import org.joml.Vector3d;

final class HandoffPagePlan {
    static List<LocalPageWindow.Interest> retain(Collection<PageKey> resident, CubeSurface.Patch before,
            CubeSurface.Patch after, Vector3d observer, int distance, int minY, int maxY) {
        return retain(resident, before, after, observer, distance, minY, maxY, key -> false);
    }

    static List<LocalPageWindow.Interest> retain(Collection<PageKey> resident, CubeSurface.Patch before,
            CubeSurface.Patch after, Vector3d observer, int distance, int minY, int maxY,
            Predicate<PageKey> knownAir) {
        if (!before.surface().equals(after.surface()) || before.face() != after.face()
                || before.inverted() || after.inverted() || before.end() || after.end()
                || before.remote() || after.remote())
            return List.of();
        Vector3d eye = before.fromBody(observer);
        // Observer's chunk column by floor division, so eye.x = -1 gives column -1 rather than 0.
        long cx = (long) Math.floor(eye.x / 16.0), cz = (long) Math.floor(eye.z / 16.0);
        // View distance is clamped to 2..32 and widened by one; distance 40 gives 33 and distance
        // 0 gives 3.
        int radius = Math.clamp(distance, 2, 32) + 1;
        ArrayList<LocalPageWindow.Interest> retained = new ArrayList<>();
        for (PageKey key : resident) {
            if (!PatchBounds.contains(after, key, minY, maxY)) continue;
            PatchVoxelTransform transform = new PatchVoxelTransform(before, key);
            int x0 = Integer.MAX_VALUE, z0 = Integer.MAX_VALUE, x1 = Integer.MIN_VALUE, z1 = Integer.MIN_VALUE;
            // Only the eight extreme voxels are transformed, giving the page's footprint in
            // before-patch block coordinates.
            for (int x : new int[]{0, 15}) for (int y : new int[]{0, 15}) for (int z : new int[]{0, 15}) {
                x0 = Math.min(x0, transform.x(x, y, z)); x1 = Math.max(x1, transform.x(x, y, z));
                z0 = Math.min(z0, transform.z(x, y, z)); z1 = Math.max(z1, transform.z(x, y, z));
            }
            // Arithmetic shift floors negative blocks too: -1 >> 4 is -1.
            long loX = x0 >> 4, hiX = x1 >> 4, loZ = z0 >> 4, hiZ = z1 >> 4;
            if (hiX < cx - radius || loX > cx + radius || hiZ < cz - radius || loZ > cz + radius) continue;
            // Per-axis gap from the observer's column to the nearest column of the range, zero
            // when inside; lo = 5, hi = 7, cx = 2 gives dx = 3.
            long dx = Math.max(loX - cx, Math.max(0L, cx - hiX)), dz = Math.max(loZ - cz, Math.max(0L, cz - hiZ));
            retained.add(new LocalPageWindow.Interest(key, knownAir.test(key) ? 2 : 1,
                    dx * dx + dz * dz));
        }
        retained.sort(Comparator.comparingInt(LocalPageWindow.Interest::priority)
                .thenComparingLong(LocalPageWindow.Interest::distanceSquared));
        return List.copyOf(retained);
    }

    private HandoffPagePlan() {
    }
}
