package com.selvevan.bridge.paper;

import com.google.gson.JsonObject;
import com.selvevan.bridge.core.ActionResult;
import com.selvevan.bridge.core.RngConfigEdit;

import dev.dropperrng.api.DropperRngApi;
import dev.dropperrng.api.RngSpinCompletedEvent;
import dev.dropperrng.api.RngSpinResultEvent;
import dev.dropperrng.core.IntegrationMode;
import dev.dropperrng.core.SpinDecision;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Locale;
import java.util.OptionalInt;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * The DropperRNG integration. Spin requests become {@link DropperRngApi} calls, results
 * and completions arrive as DropperRNG events, and in {@code api} mode the outcome is applied
 * back to the dropper through the dropper's {@code up}/{@code down} functions.
 *
 * <p>The API is a service looked up through {@link #tryCreate}, which returns {@code null}
 * when DropperRNG is not enabled or its service is not registered.
 */
final class RngIntegration implements Listener {

  private final SelveVanBridgePlugin plugin;
  private final DropperAdapter adapter;
  private final Plugin rngPlugin;
  private final DropperRngApi api;

  private RngIntegration(SelveVanBridgePlugin plugin, DropperAdapter adapter,
      Plugin rngPlugin, DropperRngApi api) {
    this.plugin = plugin;
    this.adapter = adapter;
    this.rngPlugin = rngPlugin;
    this.api = api;
  }

  /** Build the integration when DropperRNG is enabled, else {@code null}. */
  static RngIntegration tryCreate(SelveVanBridgePlugin plugin, DropperAdapter adapter) {
    Plugin p = Bukkit.getPluginManager().getPlugin("DropperRNG");
    // A plugin that is present but disabled is treated the same as an absent one.
    if (p == null || !p.isEnabled()) {
      return null;
    }
    return create(plugin, adapter, p);
  }

  private static RngIntegration create(SelveVanBridgePlugin plugin, DropperAdapter adapter,
      Plugin p) {
    RegisteredServiceProvider<DropperRngApi> reg =
        Bukkit.getServicesManager().getRegistration(DropperRngApi.class);
    // A missing service makes tryCreate return null, just as a missing plugin does, so no listener
    // is ever registered for it.
    if (reg == null || reg.getProvider() == null) {
      plugin.getLogger().warning("DropperRNG is enabled but its API service is not registered; "
          + "RNG wheel unavailable.");
      return null;
    }
    RngIntegration r = new RngIntegration(plugin, adapter, p, reg.getProvider());
    try {
      // If the level provider cannot be registered, the integration is still built and its
      // listeners still run. The failure is only logged.
      r.api.setLevelProvider(adapter::levelOf);
    } catch (RuntimeException e) {
      plugin.getLogger().warning("Could not register the dropper level with DropperRNG: "
          + e.getMessage());
    }
    Bukkit.getPluginManager().registerEvents(r, plugin);
    return r;
  }

  // ========================================================================
  // Queries
  // ========================================================================

  /** The plugin's current mode, lowercase. */
  String mode() {
    return api.getMode().name().toLowerCase(Locale.ROOT);
  }

  // ========================================================================
  // Action — spin
  // ========================================================================

  /**
   * Request a wheel spin and map the decision to an action result. Outside {@code api} mode
   * the message notes that levels do not change.
   */
  ActionResult spin(Player target, String viewer) {
    // A blank viewer name is sent to DropperRNG as null, the same as no viewer.
    String v = (viewer == null || viewer.isBlank()) ? null : viewer;
    SpinDecision d = api.requestSpin(target, v);
    JsonObject det = new JsonObject();
    det.addProperty("decision", d.type().name());
    det.addProperty("rngMode", mode());
    // This switch has no default branch, so every decision type must be handled here.
    return switch (d.type()) {
      // STARTED and QUEUED are the only outcomes reported as successes. Every other decision is a
      // failure.
      case STARTED -> new ActionResult(true, true, "OK",
          "RNG wheel spinning for " + target.getName() + modeNote(), det);
      case QUEUED -> {
        det.addProperty("queuePosition", d.queuePosition());
        yield new ActionResult(true, true, "QUEUED",
            "RNG spin queued (position " + d.queuePosition() + ")" + modeNote(), det);
      }
      case COOLDOWN -> new ActionResult(false, false, "COOLDOWN",
          "DropperRNG cooldown: " + Math.max(1L, (d.cooldownRemainingMs() + 999L) / 1000L)
              + "s left",
          det);
      case DUPLICATE -> new ActionResult(false, false, "DUPLICATE",
          "DropperRNG ignored a duplicate spin request", det);
      case BUSY -> new ActionResult(false, false, "BUSY",
          "DropperRNG is busy with another spin", det);
      case QUEUE_FULL -> new ActionResult(false, false, "QUEUE_FULL",
          "DropperRNG spin queue is full", det);
    };
  }

  /** Outside {@code api} mode, a note that the result does not change levels. */
  private String modeNote() {
    return api.getMode() == IntegrationMode.API ? ""
        : " (DropperRNG is in " + mode() + " mode: the result is shown but levels do not change)";
  }

  // ========================================================================
  // Event listeners
  // ========================================================================

  /**
   * In {@code api} mode, move the player's dropper level by the difference to the requested
   * destination via the dropper's {@code up}/{@code down} functions, then record the applied
   * destination on the event. Other modes leave the dropper untouched.
   */
  @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
  public void onResult(RngSpinResultEvent e) {
    if (e.getMode() != IntegrationMode.API) {
      return;
    }
    Player p = Bukkit.getPlayer(e.getPlayerId());
    if (p == null) {
      return;
    }
    OptionalInt now = adapter.levelOf(p);
    OptionalInt dest = e.getRequestedDestination();
    if (now.isEmpty() || dest.isEmpty()) {
      return; // no current level or no destination: nothing to move
    }
    int delta = dest.getAsInt() - now.getAsInt();
    if (delta == 0) {
      // Even with no move, the destination still counts as applied so the completion reports it.
      e.setAppliedDestination(dest.getAsInt()); // already there: nothing to move
      return;
    }
    // The sign of delta picks the function and its size becomes n: level 3 with destination 7
    // gives "up {n:4}", and level 7 with destination 3 gives "down {n:4}".
    String fn = "function dropper:fx/" + (delta > 0 ? "up" : "down")
        + " {n:" + Math.abs(delta) + "}";
    // The applied destination is recorded only when the console command dispatches successfully,
    // so a failed dispatch leaves it unset on the event.
    if (Bukkit.dispatchCommand(Bukkit.getConsoleSender(), fn)) {
      e.setAppliedDestination(dest.getAsInt());
    }
  }

  /**
   * MONITOR runs last and has no ignoreCancelled, so every completion is broadcast, whatever its
   * status or cancellation.
   */
  @EventHandler(priority = EventPriority.MONITOR)
  public void onCompleted(RngSpinCompletedEvent e) {
    JsonObject o = new JsonObject();
    o.addProperty("player", e.getPlayerName());
    e.getViewerName().ifPresent(v -> o.addProperty("viewer", v));
    o.addProperty("signedAmount", e.getSignedAmount());
    e.getCurrentLevel().ifPresent(v -> o.addProperty("from", v));
    e.getRequestedDestination().ifPresent(v -> o.addProperty("requested", v));
    e.getAppliedDestination().ifPresent(v -> o.addProperty("applied", v));
    o.addProperty("status", e.getStatus().name());
    o.addProperty("mode", e.getMode().name().toLowerCase(Locale.ROOT));
    plugin.broadcast("rng", o);
  }

  // ========================================================================
  // Write API mode into DropperRNG's config + reload
  // ========================================================================

  /**
   * Rewrite DropperRNG's config for {@code api} or {@code preview} mode using
   * {@link RngConfigEdit}, keeping a backup when the file changes, then run
   * {@code rng reload}.
   */
  void setApplyMode(boolean apply) throws IOException {
    File cfg = new File(rngPlugin.getDataFolder(), "config.yml");
    // Fails before reading, so a missing config is never created here.
    if (!cfg.isFile()) {
      throw new IOException("DropperRNG config.yml not found at " + cfg);
    }
    List<String> lines = Files.readAllLines(cfg.toPath(), StandardCharsets.UTF_8);
    List<String> out = RngConfigEdit.rewrite(lines, apply ? "api" : "preview", apply);
    // The backup and write happen only when the rewrite changed something. Each change replaces
    // the previous backup.
    if (!out.equals(lines)) {
      Files.copy(cfg.toPath(), new File(cfg.getParentFile(), "config.yml.lub-backup").toPath(),
          StandardCopyOption.REPLACE_EXISTING);
      Files.write(cfg.toPath(), out, StandardCharsets.UTF_8);
    }
    // The reload runs even when the file was left unchanged.
    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "rng reload");
  }
}
