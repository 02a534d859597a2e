// Plain stand-in for the host mod dev.ryanhcode.sable.SableCommonEvents: only what this project calls.
package dev.ryanhcode.sable;

public class SableCommonEvents {
}
