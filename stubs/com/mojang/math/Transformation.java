// Plain stand-in for Mojang's com.mojang.math.Transformation: only what this project calls.
package com.mojang.math;

public class Transformation {
}
