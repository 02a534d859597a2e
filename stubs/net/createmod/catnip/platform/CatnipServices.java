// Plain stand-in for the host mod net.createmod.catnip.platform.CatnipServices: only what this project calls.
package net.createmod.catnip.platform;

public class CatnipServices {
}
