// Plain stand-in for Mojang's com.mojang.blaze3d.platform.Window: only what this project calls.
package com.mojang.blaze3d.platform;

public class Window {
    public static class PortalDemand {}
}
