// Plain stand-in for the host mod mezz.jei.api.runtime.IBookmarkOverlay: only what this project calls.
package mezz.jei.api.runtime;

/** The bookmark list beside screens. */
public interface IBookmarkOverlay {
}
