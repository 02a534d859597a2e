// Plain stand-in for the host mod mezz.jei.common.util.ImmutableRect2i: only what this project calls.
package mezz.jei.common.util;

public class ImmutableRect2i {
}
