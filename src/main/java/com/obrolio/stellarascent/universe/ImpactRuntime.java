/*
 * Keeps separate server and client tables, chosen by EffectiveSide, that map a system to a flat
 * array. Body i has its mass at 2i and its radius at 2i + 1, and a missing system or body yields
 * the caller's fallback.
 */
package com.obrolio.stellarascent.universe;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.neoforged.fml.util.thread.EffectiveSide;

/** Per-side body masses and radii by system, stored as mass/radius pairs per body. */
public final class ImpactRuntime {
    private static final Map<Integer, double[]> SERVER = new ConcurrentHashMap<>();
    private static final Map<Integer, double[]> CLIENT = new ConcurrentHashMap<>();
    private static Map<Integer, double[]> map(){
        return EffectiveSide.get().isServer() ? SERVER : CLIENT;
    }
    public static double mass(int system, int body, double fallback){
        double[] v=map().get(system);
        return v==null||body*2>=v.length ? fallback : v[body*2];
    }
    public static double radius(int system, int body, double fallback){
        double[] v=map().get(system);
        return v==null||body*2+1>=v.length ? fallback : v[body*2+1];
    }
    /**
     * A fallback of 1 makes unknown bodies count as alive; only a stored mass of zero or less
     * counts as dead.
     */
    public static boolean alive(int system, int body){return mass(system,body,1)>0;}
    public static void server(int system,double[] values){SERVER.put(system,values);}
    /**
     * The client keeps only one system at a time.
     */
    public static void client(int system,double[] values){CLIENT.clear();CLIENT.put(system,values);}
    public static void resetServer(){SERVER.clear();}
    public static void resetClient(){CLIENT.clear();}
    private ImpactRuntime(){}
}
