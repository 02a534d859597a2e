/*
 * Lays out the six cube faces as a 3×2 grid of 256-pixel tiles in one atlas, converts between
 * face-local coordinates and pixels, and derives a seed that identifies an atlas.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.universe.ProceduralUniverse;

/** Shared atlas mapping for the six cube faces. */
public final class PlanetAtlasLayout {
    /**
     * STRIDE adds a one-pixel border on each side, so the atlas is 774 by 516.
     */
    public static final int SIZE=256,STRIDE=SIZE+2,WIDTH=STRIDE*3,HEIGHT=STRIDE*2;
    public static double coordinate(double local,long half){return Math.clamp((local+half)/(2.0*half),0,1);}
    /**
     * Pixel 0 maps to -half and pixel resolution-1 maps to +half.
     */
    public static long world(int pixel,int resolution,long half){return Math.round(-half+2.0*half*pixel/(resolution-1));}
    /**
     * Face 4 starts at (259, 259): column 1, row 1, plus the border.
     */
    public static int x(int face){return face%3*STRIDE+1;} public static int y(int face){return face/3*STRIDE+1;}
    /**
     * The +0.5 targets texel centres.
     */
    public static float u(int face,double fraction){return (float)((x(face)+.5+Math.clamp(fraction,0,1)*(SIZE-1))/WIDTH);}
    public static float v(int face,double fraction){return (float)((y(face)+.5+Math.clamp(fraction,0,1)*(SIZE-1))/HEIGHT);}
    public static long identity(long worldSeed,long terrainSeed,long half,long palette,long kelvin,String canonicalSpec){
        // FNV-1a over the spec's chars, folded in with the numeric inputs by XOR.
        long h=0xcbf29ce484222325L;for(int i=0;i<canonicalSpec.length();i++){h^=canonicalSpec.charAt(i);h*=0x100000001b3L;}
        return ProceduralUniverse.mix(worldSeed^terrainSeed^half^palette^kelvin^h);
    }
    private PlanetAtlasLayout(){}
}
