/*
 * Converts quad vertex counts to triangle index counts, and sequential index positions to quad
 * vertex offsets, throwing on misaligned, negative or overflowing input.
 */
package com.obrolio.stellarascent.client;

/** Index counts for quad meshes, shared by allocation sizing and published draw ranges. */
final class NativeOpaqueIndexCounts{
    static int indices(int vertices){
        if(vertices<0||(vertices&3)!=0) throw new IllegalArgumentException("Quad-aligned vertex count required");
        return Math.multiplyExact(vertices/4,6);
    }

    static int publication(boolean translucent,int capacityQuads,int largestSectionVertices){
        if(capacityQuads<1) throw new IllegalArgumentException("Positive arena capacity required");
        int section=indices(largestSectionVertices);
        if(largestSectionVertices>(long)capacityQuads*4)
            throw new IllegalArgumentException("Section exceeds arena capacity");
        // Translucent publishes the whole arena, so 1000 quads give 6000 indices; opaque uses the
        // largest section, so 400 vertices give 600.
        return translucent?Math.multiplyExact(capacityQuads,6):section;
    }

    static int quadIndex(int index){
        if(index<0) throw new IllegalArgumentException("Negative sequential index");
        int base=Math.multiplyExact((index/6),4);
        // Indices follow 0,1,2,2,3,0 within each quad, so index 7 gives base 4 plus 1, which is
        // vertex 5.
        return Math.addExact(base,switch(index%6){case 0,5->0; case 1->1; case 2,3->2; default->3;});
    }

    private NativeOpaqueIndexCounts(){}
}
