// Plain stand-in for Mojang's com.mojang.blaze3d.vertex.VertexSorting: only what this project calls.
package com.mojang.blaze3d.vertex;

public class VertexSorting {
}
