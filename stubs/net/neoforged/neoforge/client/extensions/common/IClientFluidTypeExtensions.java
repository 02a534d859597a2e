// Plain stand-in for NeoForge's net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions: only what this project calls.
package net.neoforged.neoforge.client.extensions.common;

public class IClientFluidTypeExtensions {
}
