// Plain stand-in for the host mod net.createmod.catnip.data.Couple: only what this project calls.
package net.createmod.catnip.data;

public class Couple<T> {
}
