// Plain stand-in for Minecraft's net.minecraft.server.level.ServerBossEvent: only what this project calls.
package net.minecraft.server.level;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;

/** A boss bar kept on the server: its name, progress and the players who see it. Nothing is drawn. */
public class ServerBossEvent extends BossEvent {
    private final Set<ServerPlayer> players = new LinkedHashSet<>();
    private Component name;
    private float progress = 1.0F;
    private boolean playBossMusic;
    private boolean visible = true;

    /**
     * The color and overlay are ignored here; Minecraft's passes them to BossEvent, which keeps
     * them.
     */
    public ServerBossEvent(Component name, BossEvent.BossBarColor color, BossEvent.BossBarOverlay overlay) { this.name = name; }

    public void addPlayer(ServerPlayer player) { players.add(player); }
    public void removePlayer(ServerPlayer player) { players.remove(player); }
    public void removeAllPlayers() { players.clear(); }
    public Collection<ServerPlayer> getPlayers() { return Collections.unmodifiableSet(players); }
    public void setVisible(boolean visible) { this.visible = visible; }
    public void setProgress(float progress) { this.progress = progress; }
    public void setName(Component name) { this.name = name; }
    public BossEvent setPlayBossMusic(boolean playBossMusic) { this.playBossMusic = playBossMusic; return this; }
}
