/*
 * Checks that whole pages map inside a native patch's chunk and height window.
 */
package com.obrolio.stellarascent.world.huge;

import java.util.Collection;

/** Exact page containment checks for native patches. */
public final class PatchBounds {
    public static boolean covers(CubeSurface.Patch patch, Collection<PageKey> keys, int minY, int maxY) {
        // An empty collection counts as not covered.
        return !keys.isEmpty() && keys.stream().allMatch(k -> contains(patch, k, minY, maxY));
    }
    public static boolean contains(CubeSurface.Patch patch, PageKey key, int minY, int maxY) {
        try {
            PatchVoxelTransform t=new PatchVoxelTransform(patch,key);
            // The transform is affine, so the eight corners bound the page. x>>4 within ±48 allows
            // x from -768 to 783. A failing transform counts as outside.
            for(int x:new int[]{0,15})for(int y:new int[]{0,15})for(int z:new int[]{0,15})
                if(Math.abs(t.x(x,y,z)>>4)>48||Math.abs(t.z(x,y,z)>>4)>48||t.y(x,y,z)<minY||t.y(x,y,z)>=maxY)return false;
            return true;
        } catch(IllegalArgumentException e){return false;}
    }
    private PatchBounds() {}
}
