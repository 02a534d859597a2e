// Plain stand-in for Mojang's com.mojang.blaze3d.vertex.DefaultVertexFormat: only what this project calls.
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
}
