// Plain stand-in for the host mod dev.ryanhcode.sable.neoforge.event.ForgeSableSubLevelContainerReadyEvent: only what this project calls.
package dev.ryanhcode.sable.neoforge.event;

public class ForgeSableSubLevelContainerReadyEvent {
}
