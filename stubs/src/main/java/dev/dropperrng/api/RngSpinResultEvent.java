// Stand-in for DropperRNG's RngSpinResultEvent (not DropperRNG): fired when the wheel lands, so a listener
// may apply the requested destination and say so.
package dev.dropperrng.api;

import dev.dropperrng.core.IntegrationMode;

import java.util.OptionalInt;
import java.util.UUID;

import org.bukkit.event.Event;

public final class RngSpinResultEvent extends Event {
    private final IntegrationMode mode;
    private final UUID playerId;
    private final OptionalInt requested;
    private OptionalInt applied = OptionalInt.empty();

    public RngSpinResultEvent(IntegrationMode mode, UUID playerId, OptionalInt requested) {
        this.mode = mode;
        this.playerId = playerId;
        this.requested = requested;
    }

    public IntegrationMode getMode() { return mode; }
    public UUID getPlayerId() { return playerId; }
    public OptionalInt getRequestedDestination() { return requested; }
    public OptionalInt getAppliedDestination() { return applied; }
    public void setAppliedDestination(int level) { applied = OptionalInt.of(level); }
}
