// Stand-in for DropperRNG's SpinDecision (not DropperRNG): what the wheel did with a spin request.
package dev.dropperrng.core;

public record SpinDecision(Type type, int queuePosition, long cooldownRemainingMs) {
    public enum Type { STARTED, QUEUED, COOLDOWN, DUPLICATE, BUSY, QUEUE_FULL }
}
