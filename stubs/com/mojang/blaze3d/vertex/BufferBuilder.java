// Plain stand-in for Mojang's com.mojang.blaze3d.vertex.BufferBuilder: only what this project calls.
package com.mojang.blaze3d.vertex;

public class BufferBuilder {
}
