// Plain stand-in for Mojang's com.mojang.blaze3d.shaders.Uniform: only what this project calls.
package com.mojang.blaze3d.shaders;

public class Uniform {
}
