// Plain stand-in for the host mod dev.ryanhcode.sable.api.sublevel.ticket.SubLevelLoadingTicketType: only what this project calls.
package dev.ryanhcode.sable.api.sublevel.ticket;

public class SubLevelLoadingTicketType<T> {
    public static class COMMAND_FORCED {}
}
