// Plain stand-in for the host mod dev.ryanhcode.sable.api.entity.EntitySubLevelUtil: only what this project calls.
package dev.ryanhcode.sable.api.entity;

public class EntitySubLevelUtil {
}
