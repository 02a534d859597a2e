// Plain stand-in for Mojang's com.mojang.blaze3d.vertex.ByteBufferBuilder: only what this project calls.
package com.mojang.blaze3d.vertex;

public class ByteBufferBuilder {
    public static class Result {}
}
