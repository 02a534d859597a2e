// Plain stand-in for the host mod gravitychanger.api.GravityUpdateEvent: only what this project calls.
package gravitychanger.api;

public class GravityUpdateEvent {
}
