// Plain stand-in for Mojang's com.mojang.blaze3d.pipeline.TextureTarget: only what this project calls.
package com.mojang.blaze3d.pipeline;

public class TextureTarget {
}
