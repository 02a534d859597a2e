package com.obrolio.stellarascent.world.huge;

import org.joml.Vector3d;

/** Moves an obstructed point lying within the planet core out to just beyond the core shell. */
final class CoreSpawnRecovery { private CoreSpawnRecovery(){} static Vector3d outside(Vector3d p,double radius,boolean spaceMap){double shell=Math.clamp(Math.floor(radius/16.0),32,4096);if(!spaceMap||!p.isFinite()||p.lengthSquared()>(shell + 4.0) * (shell + 4.0))return null;return p.lengthSquared()<1.0E-12?new Vector3d(0,shell + 4.0,0):new Vector3d(p).normalize(shell + 4.0);}}
