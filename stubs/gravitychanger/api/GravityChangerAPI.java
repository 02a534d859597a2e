// Plain stand-in for the host mod gravitychanger.api.GravityChangerAPI: only what this project calls.
package gravitychanger.api;

public class GravityChangerAPI {
}
