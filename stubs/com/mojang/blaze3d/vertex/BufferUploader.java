// Plain stand-in for Mojang's com.mojang.blaze3d.vertex.BufferUploader: only what this project calls.
package com.mojang.blaze3d.vertex;

public class BufferUploader {
}
