// Plain stand-in for the host mod com.simibubi.create.foundation.utility.RaycastHelper: only what this project calls.
package com.simibubi.create.foundation.utility;

public class RaycastHelper {
}
