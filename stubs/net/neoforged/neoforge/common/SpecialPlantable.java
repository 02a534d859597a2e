// Plain stand-in for NeoForge's net.neoforged.neoforge.common.SpecialPlantable: only what this project calls.
package net.neoforged.neoforge.common;

public class SpecialPlantable {
}
