// Plain stand-in for Mojang's com.mojang.blaze3d.vertex.PoseStack: only what this project calls.
package com.mojang.blaze3d.vertex;

public class PoseStack {
    public static class Pose {}
}
