// Plain stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings: only what this project calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public class StructurePlaceSettings {
    /**
     * No setter exists for mirror in this stub, so it stays NONE; Minecraft's class has setMirror.
     */
    private Mirror mirror = Mirror.NONE;
    private Rotation rotation = Rotation.NONE;
    private BoundingBox boundingBox;
    private boolean ignoreEntities;
    private boolean knownShape;
    private final List<StructureProcessor> processors = new ArrayList<>();

    public StructurePlaceSettings copy() {
        StructurePlaceSettings s = new StructurePlaceSettings();
        s.mirror = mirror; s.rotation = rotation; s.boundingBox = boundingBox; s.ignoreEntities = ignoreEntities; s.knownShape = knownShape; s.processors.addAll(processors);
        return s;
    }
    public StructurePlaceSettings setRotation(Rotation rotation) { this.rotation = rotation; return this; }
    public StructurePlaceSettings setBoundingBox(BoundingBox boundingBox) { this.boundingBox = boundingBox; return this; }
    public StructurePlaceSettings setIgnoreEntities(boolean ignoreEntities) { this.ignoreEntities = ignoreEntities; return this; }
    public StructurePlaceSettings setKnownShape(boolean knownShape) { this.knownShape = knownShape; return this; }
    public StructurePlaceSettings addProcessor(StructureProcessor processor) { processors.add(processor); return this; }
    public Rotation getRotation() { return rotation; }
    public Mirror getMirror() { return mirror; }
    public BoundingBox getBoundingBox() { return boundingBox; }
    public boolean isIgnoreEntities() { return ignoreEntities; }
    public List<StructureProcessor> getProcessors() { return processors; }
}
