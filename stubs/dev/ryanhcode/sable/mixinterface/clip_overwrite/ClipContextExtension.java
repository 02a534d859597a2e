// Plain stand-in for the host mod dev.ryanhcode.sable.mixinterface.clip_overwrite.ClipContextExtension: only what this project calls.
package dev.ryanhcode.sable.mixinterface.clip_overwrite;

import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.function.Predicate;

/** What the host adds to every clip context: which sub-levels a ray skips. */
public interface ClipContextExtension {
    Predicate<SubLevel> sable$getSubLevelIgnoring();
    void sable$setSubLevelIgnoring(Predicate<SubLevel> ignoring);
    void sable$setIgnoredSubLevel(SubLevel subLevel);
    void sable$setDoNotProject(boolean doNotProject);
}
