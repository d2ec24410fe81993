// Stand-in for DropperRNG's RngSpinCompletedEvent (not DropperRNG): one finished spin.
package dev.dropperrng.api;

import dev.dropperrng.core.IntegrationMode;

import java.util.Optional;
import java.util.OptionalInt;

import org.bukkit.event.Event;

public final class RngSpinCompletedEvent extends Event {
    /** APPLIED: a listener moved the player; PREVIEW: shown only; NOT_APPLIED: api mode, but nothing moved. */
    public enum Status { APPLIED, PREVIEW, NOT_APPLIED }

    private final String playerName;
    private final String viewerName;
    private final int signedAmount;
    private final OptionalInt currentLevel;
    private final OptionalInt requested;
    private final OptionalInt applied;
    private final IntegrationMode mode;

    public RngSpinCompletedEvent(String playerName, String viewerName, int signedAmount, OptionalInt currentLevel,
                                 OptionalInt requested, OptionalInt applied, IntegrationMode mode) {
        this.playerName = playerName;
        this.viewerName = viewerName;
        this.signedAmount = signedAmount;
        this.currentLevel = currentLevel;
        this.requested = requested;
        this.applied = applied;
        this.mode = mode;
    }

    public String getPlayerName() { return playerName; }
    public Optional<String> getViewerName() { return Optional.ofNullable(viewerName); }
    public int getSignedAmount() { return signedAmount; }
    public OptionalInt getCurrentLevel() { return currentLevel; }
    public OptionalInt getRequestedDestination() { return requested; }
    public OptionalInt getAppliedDestination() { return applied; }
    public IntegrationMode getMode() { return mode; }

    public Status getStatus() {
        return applied.isPresent() ? Status.APPLIED : mode == IntegrationMode.PREVIEW ? Status.PREVIEW : Status.NOT_APPLIED;
    }
}
