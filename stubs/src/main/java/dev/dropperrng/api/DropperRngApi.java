// Stand-in for DropperRNG's API service (not DropperRNG).
package dev.dropperrng.api;

import dev.dropperrng.core.IntegrationMode;
import dev.dropperrng.core.SpinDecision;

import java.util.OptionalInt;
import java.util.function.Function;

import org.bukkit.entity.Player;

public interface DropperRngApi {
    IntegrationMode getMode();

    SpinDecision requestSpin(Player target, String viewerOrNull);

    /** Where the wheel reads a player's current level. */
    void setLevelProvider(Function<Player, OptionalInt> provider);
}
