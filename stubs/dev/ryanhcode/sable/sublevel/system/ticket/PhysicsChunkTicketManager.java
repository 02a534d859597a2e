// Plain stand-in for the host mod dev.ryanhcode.sable.sublevel.system.ticket.PhysicsChunkTicketManager: only what this project calls.
package dev.ryanhcode.sable.sublevel.system.ticket;

public class PhysicsChunkTicketManager {
}
