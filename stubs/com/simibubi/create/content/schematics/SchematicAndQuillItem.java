// Plain stand-in for the host mod com.simibubi.create.content.schematics.SchematicAndQuillItem: only what this project calls.
package com.simibubi.create.content.schematics;

public class SchematicAndQuillItem {
}
