// Plain stand-in for the host mod gravitychanger.util.EntityGravityData: only what this project calls.
package gravitychanger.util;

public class EntityGravityData {
}
