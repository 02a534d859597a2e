/*
 * Tracks one pending switch from the active patch to a target patch. prepare sets the target, the
 * required pages and the clients, and returns a Ticket with the session id and a sequence number.
 * installed and acknowledge count only when given the current ticket. commit swaps in the target
 * once every required page is installed and every listed client has acknowledged. Changing the
 * transaction or cancelling bumps the sequence, so tickets from an earlier transaction no longer
 * match.
 */
package com.obrolio.stellarascent.world.huge;

import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.joml.Vector3d;

/** Cube patch transaction: commits only once every required page is installed and every client has acknowledged. */
public final class SurfaceHandoff {
  public enum Stage { IDLE, SERVER_TERRAIN, CLIENT_TERRAIN, READY }
  public record Ticket(UUID session, long sequence) {}
  public record Result(
    CubeSurface.Patch patch, Vector3d position, Vector3d direction, Vector3d velocity) {}

  private final UUID session = UUID.randomUUID();
  private CubeSurface.Patch active;
  private CubeSurface.Patch target;
  private Set<PageKey> required = Set.of();
  private Set<UUID> clients = Set.of();
  private final Set<PageKey> installed = new HashSet<>();
  private final Set<UUID> acknowledged = new HashSet<>();
  private long sequence;

  public SurfaceHandoff(CubeSurface.Patch active) { this.active = Objects.requireNonNull(active); }

  public Ticket prepare(CubeSurface.Patch target, Collection<PageKey> required, Collection<UUID> clients) {
    // The target must lie on the active patch's surface and name 1 to 4096 required pages.
    if (!active.surface().equals(target.surface()) || required.isEmpty() || required.size() > 4096)
      throw new IllegalArgumentException("Invalid patch transaction");
    for (PageKey key : required) if (key.body() != target.surface().body())
      throw new IllegalArgumentException("Collision page belongs to another body");
    Set<PageKey> pages = Set.copyOf(required);
    Set<UUID> observers = Set.copyOf(clients);
    // Preparing the identical transaction again keeps the sequence and the progress so far, so
    // repeated calls don't reset installs or acknowledgements.
    if (target.equals(this.target) && pages.equals(this.required) && observers.equals(this.clients)) return ticket();
    this.target = target;
    this.required = pages;
    this.clients = observers;
    // Bumping the sequence makes outstanding tickets stale before the progress sets are cleared.
    ++sequence;
    installed.clear();
    acknowledged.clear();
    return ticket();
  }

  public Ticket ticket() { return new Ticket(session, sequence); }
  public CubeSurface.Patch active() { return active; }

  public void installed(Ticket ticket, PageKey key) {
    if (valid(ticket) && required.contains(key)) installed.add(key);
  }

  public boolean acknowledge(Ticket ticket, UUID player) {
    // Acknowledgements are refused until every required page is installed, and only listed clients
    // count.
    if (!valid(ticket) || !clients.contains(player) || !installed.containsAll(required)) return false;
    acknowledged.add(player);
    return true;
  }

  public Stage stage() {
    if (target == null) return Stage.IDLE;
    if (!installed.containsAll(required)) return Stage.SERVER_TERRAIN;
    // With an empty client set, containsAll is true, so the stage goes straight to READY once the
    // pages are installed.
    return acknowledged.containsAll(clients) ? Stage.READY : Stage.CLIENT_TERRAIN;
  }

  public Optional<Result> commit(Vector3d position, Vector3d direction, Vector3d velocity) {
    if (!position.isFinite() || !direction.isFinite() || !velocity.isFinite())
      throw new IllegalArgumentException("Invalid player frame");
    if (stage() != Stage.READY) return Optional.empty();
    // Position, direction and velocity are rebased from the old active patch to the target before
    // active is replaced; velocity is rebased as a direction.
    Result result = new Result(
      target,
      active.rebase(position, target),
      active.rebaseDirection(direction, target),
      active.rebaseDirection(velocity, target));
    active = target;
    // Clearing after commit also bumps the sequence, so tickets from the committed transaction go
    // stale.
    cancel();
    return Optional.of(result);
  }

  public void cancel() {
    target = null;
    required = Set.of();
    clients = Set.of();
    installed.clear();
    acknowledged.clear();
    ++sequence;
  }

  private boolean valid(Ticket ticket) {
    // Requires a pending target, the same session and the current sequence; a ticket from another
    // SurfaceHandoff carries a different random session.
    return target != null && ticket != null && ticket.session.equals(session) && ticket.sequence == sequence;
  }
}
