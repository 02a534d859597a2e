// Plain stand-in for Mojang's com.mojang.blaze3d.platform.GlStateManager: only what this project calls.
package com.mojang.blaze3d.platform;

public class GlStateManager {
}
