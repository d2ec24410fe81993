/*
 * Runs validated bridge actions on the server main thread against a named player and reports each
 * outcome as an ActionResult. execute schedules run through the Bukkit scheduler and returns a
 * future that is finished by run's result, by an ERROR result built from a thrown error, or by
 * UNAVAILABLE when scheduling itself throws. A task whose future is already done is skipped. run
 * routes by GameAction kind: functions and rendered commands are dispatched as console commands,
 * adapter actions go to the Dropper adapter, handler actions to their handler, and the rest to
 * runCore's built-in actions. Server status, Dropper settings and logging are also served through
 * the plugin.
 */
package com.selvevan.bridge.paper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.selvevan.bridge.core.ActionRegistry;
import com.selvevan.bridge.core.ActionResult;
import com.selvevan.bridge.core.BridgeHost;
import com.selvevan.bridge.core.CoreActions;
import com.selvevan.bridge.core.DropperGame;
import com.selvevan.bridge.core.GameAction;
import com.selvevan.bridge.core.SettingSpec;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Difficulty;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Runs validated actions on the Paper main thread and classifies each
 * outcome: {@link ActionResult#confirmed} for what demonstrably happened,
 * with partial and blocked cases kept distinguishable from success.
 */
final class PaperHost implements BridgeHost {

    private final SelveVanBridgePlugin plugin;

    PaperHost(SelveVanBridgePlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public CompletableFuture<ActionResult> execute(ActionRegistry.Validated action, String targetName,
                                                   Map<String, String> context) {
        // The future is returned before the task runs; because complete() only takes effect the
        // first time, whichever of this task or another holder of the future finishes it first
        // decides the result.
        CompletableFuture<ActionResult> f = new CompletableFuture<>();
        try {
            // World, entity and inventory calls below happen inside this task, which the scheduler
            // runs on the main thread.
            Bukkit.getScheduler().runTask(plugin, () -> {
                // The launcher may have already timed out on this action;
                // running it now would be too late.
                if (f.isDone()) {
                    plugin.getLogger().warning("Skipped stale action "
                            + action.actionId() + " for " + targetName
                            + " (the launcher already timed out)");
                    return;
                }
                // Catching Throwable turns any failure, including a wrongly typed parameter cast
                // in runCore, into an ERROR result, so the future is still completed.
                try {
                    f.complete(run(action, targetName, context));
                } catch (Throwable t) {
                    plugin.getLogger().log(Level.WARNING, "Action " + action.actionId() + " failed", t);
                    f.complete(ActionResult.fail("ERROR", t.getClass().getSimpleName() + ": " + t.getMessage()));
                }
            });
        } catch (Throwable t) {
            // The scheduler refused the task, so answer right away.
            f.complete(ActionResult.fail("UNAVAILABLE", "Server is shutting down"));
        }
        return f;
    }

    ActionResult run(ActionRegistry.Validated action, String targetName, Map<String, String> context) throws Exception {
        GameAction ga = action.gameAction();
        // The Dropper "board" action is routed before the online check, so it reaches the adapter
        // even when the target is offline, with a null player in that case.
        if (ga != null && ga.kind == GameAction.Kind.ADAPTER && "board".equals(ga.id)
                && DropperGame.ID.equals(action.game())) {
            DropperAdapter d = plugin.dropper();
            if (d == null) return ActionResult.fail("UNAVAILABLE", "No adapter is active for " + action.game());
            return d.run(ga.id, action.params(), Bukkit.getPlayerExact(targetName), context);
        }

        Player p = Bukkit.getPlayerExact(targetName);
        // Every other route needs the target online; lookup is by exact name.
        if (p == null || !p.isOnline()) {
            return ActionResult.fail("PLAYER_OFFLINE", "Player " + targetName + " is not online");
        }
        // A null gameAction or a CORE kind skips this switch and goes straight to runCore.
        if (ga != null && ga.kind != GameAction.Kind.CORE) {
            switch (ga.kind) {
                case FUNCTION -> {
                    // Player-scoped functions run as and at the player;
                    // the others run as the console.
                    String cmd = ga.asPlayer
                            ? "execute as " + p.getName() + " at @s run function " + ga.function
                            : "function " + ga.function;
                    // dispatchCommand only reports whether the command was accepted, not what it
                    // changed, so success is reported as submitted rather than confirmed.
                    boolean ok = Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
                    return ok
                            ? ActionResult.submitted("Ran function " + ga.function)
                            : ActionResult.fail("COMMAND_FAILED",
                                    "Function " + ga.function + " could not run (is the datapack enabled?)");
                }
                case COMMAND -> {
                    String cmd = ga.renderCommand(p.getName(), action.params());
                    boolean ok = Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
                    return ok
                            ? ActionResult.submitted("Ran approved command for " + action.actionId())
                            : ActionResult.fail("COMMAND_FAILED",
                                    "Command for " + action.actionId() + " was not accepted");
                }
                case ADAPTER -> {
                    DropperAdapter d = plugin.dropper();
                    // Adapter actions are served only for the Dropper game; any other game gets
                    // UNAVAILABLE.
                    if (d == null || !DropperGame.ID.equals(action.game()))
                        return ActionResult.fail("UNAVAILABLE", "No adapter is active for " + action.game());
                    return d.run(ga.id, action.params(), p, context);
                }
                case HANDLER -> {
                    ActionResult r = ga.handler.handle(p, action.params(), context);
                    // A handler that returns null is treated as submitted.
                    return r == null ? ActionResult.submitted("Handled " + action.actionId()) : r;
                }
                default -> { /* any other kind runs as a core action below */ }
            }
        }
        return runCore(action.coreId(), action.params(), p, context);
    }

    /**
     * Parameters are cast straight to String, int or boolean, relying on validation to have
     * supplied them with those types; a missing or differently typed value throws and execute
     * turns it into an ERROR result.
     */
    private ActionResult runCore(String id, Map<String, Object> params, Player p, Map<String, String> ctx) {
        World w = p.getWorld();
        ThreadLocalRandom rnd = ThreadLocalRandom.current();
        switch (id) {
            case "spawn_mob" -> {
                String key = (String) params.get("entity");
                // The key is resolved in the minecraft namespace, so "zombie" becomes
                // minecraft:zombie; unknown, unspawnable or non-living types fail as UNSUPPORTED.
                EntityType type = Registry.ENTITY_TYPE.get(NamespacedKey.minecraft(key));
                if (type == null || !type.isSpawnable() || !type.isAlive())
                    return ActionResult.fail("UNSUPPORTED", "Mob " + key + " cannot be spawned on this server version");
                int count = (int) params.get("count");
                int radius = (int) params.get("radius");
                int spawned = 0;
                for (int i = 0; i < count; i++) {
                    // nextInt(-radius, radius + 1) gives an offset from -radius to radius
                    // inclusive, for example -2 to 2 for radius 2, one block above the player's
                    // feet.
                    Location l = p.getLocation().clone().add(rnd.nextInt(-radius, radius + 1), 1, rnd.nextInt(-radius, radius + 1));
                    Entity e = w.spawnEntity(l, type);
                    // A spawn can be refused by the server or by other plugins, so only valid
                    // entities are counted.
                    if (e != null && e.isValid()) spawned++;
                }
                // Three outcomes: all spawned is confirmed; some spawned, for example 3 of 5,
                // gives a PARTIAL result with the count; none spawned is BLOCKED.
                if (spawned == count)
                    return ActionResult.confirmed("Spawned " + spawned + " " + key, details("spawned", spawned));
                if (spawned > 0)
                    return new ActionResult(true, true, "PARTIAL",
                            "Spawned " + spawned + "/" + count + " " + key
                                    + " (others were blocked, e.g. by spawn protection or mob caps)",
                            details("spawned", spawned));
                return ActionResult.fail("BLOCKED", "No " + key + " could be spawned (blocked by server rules or protection plugins)");
            }
            case "give_item" -> {
                String item = (String) params.get("item");
                // The blocked-item list is checked against the raw requested id before any
                // material lookup.
                if (CoreActions.BLOCKED_ITEMS.contains(item))
                    return ActionResult.fail("INVALID", "Item " + item + " is blocked");
                Material m = Material.matchMaterial(item);
                if (m == null || !m.isItem() || m.isAir())
                    return ActionResult.fail("INVALID", "Unknown item " + item);
                int amount = (int) params.get("amount");
                int dropped = 0;
                // The amount is split into stacks of the material's maximum size, so 100 of a
                // 64-stack item adds 64 and then 36; anything that does not fit is dropped at the
                // player's feet and counted, and the full amount is still reported as given.
                for (int remaining = amount; remaining > 0;) {
                    int n = Math.min(remaining, m.getMaxStackSize());
                    var leftover = p.getInventory().addItem(new ItemStack(m, n));
                    for (ItemStack left : leftover.values()) {
                        w.dropItemNaturally(p.getLocation(), left);
                        dropped += left.getAmount();
                    }
                    remaining -= n;
                }
                return ActionResult.confirmed("Gave " + amount + " " + item
                        + (dropped > 0 ? " (" + dropped + " dropped, inventory full)" : ""),
                        details("given", amount));
            }
            case "clear_inventory" -> {
                p.getInventory().clear();
                return ActionResult.confirmed("Cleared inventory of " + p.getName());
            }
            case "teleport" -> {
                String mode = (String) params.get("mode");
                int d = (int) params.get("distance");
                // Any mode other than world_spawn or random_nearby moves the player straight up by
                // distance blocks.
                Location to = switch (mode) {
                    // Adding 0.5 places the player in the centre of the spawn block instead of on
                    // its corner.
                    case "world_spawn" -> w.getSpawnLocation().clone().add(0.5, 0, 0.5);
                    case "random_nearby" -> {
                        int x = p.getLocation().getBlockX() + rnd.nextInt(-d, d + 1);
                        int z = p.getLocation().getBlockZ() + rnd.nextInt(-d, d + 1);
                        // Standing one block above the highest block at the random column,
                        // centred, while keeping the player's yaw and pitch.
                        yield new Location(w, x + 0.5, w.getHighestBlockYAt(x, z) + 1, z + 0.5,
                                p.getLocation().getYaw(), p.getLocation().getPitch());
                    }
                    default -> p.getLocation().clone().add(0, d, 0); // up
                };
                // teleport returns false when the move is cancelled, which is reported as BLOCKED.
                return p.teleport(to)
                        ? ActionResult.confirmed("Teleported " + p.getName() + " (" + mode + ")")
                        : ActionResult.fail("BLOCKED", "Teleport was cancelled by the server or another plugin");
            }
            case "potion_effect" -> {
                String key = (String) params.get("effect");
                PotionEffectType type = Registry.EFFECT.get(NamespacedKey.minecraft(key));
                if (type == null)
                    return ActionResult.fail("UNSUPPORTED", "Effect " + key + " is not available on this server version");
                boolean ok = p.addPotionEffect(new PotionEffect(type,
                        (int) params.get("seconds") * 20, (int) params.get("amplifier"), false, true, true));
                return ok ? ActionResult.confirmed("Applied " + key + " to " + p.getName())
                        : ActionResult.fail("BLOCKED", "Effect " + key + " was blocked");
            }
            case "lightning" -> {
                int count = (int) params.get("count");
                int radius = (int) params.get("radius");
                boolean harmless = (boolean) params.get("harmless");
                for (int i = 0; i < count; i++) {
                    // Strikes land within radius blocks horizontally at the player's own height;
                    // radius 0 puts every strike on the player.
                    Location l = p.getLocation().clone().add(radius == 0 ? 0 : rnd.nextInt(-radius, radius + 1),
                            0, radius == 0 ? 0 : rnd.nextInt(-radius, radius + 1));
                    // strikeLightningEffect only shows the bolt, while strikeLightning is a real
                    // strike.
                    if (harmless) w.strikeLightningEffect(l); else w.strikeLightning(l);
                }
                return ActionResult.confirmed("Struck " + count + " lightning bolt(s)" + (harmless ? " (visual)" : ""),
                        details("strikes", count));
            }
            case "spawn_tnt" -> {
                int count = (int) params.get("count");
                int radius = (int) params.get("radius");
                int fuse = (int) params.get("fuse_ticks");
                int spawned = 0;
                for (int i = 0; i < count; i++) {
                    Location l = p.getLocation().clone().add(radius == 0 ? 0 : rnd.nextInt(-radius, radius + 1),
                            1, radius == 0 ? 0 : rnd.nextInt(-radius, radius + 1));
                    TNTPrimed tnt = w.spawn(l, TNTPrimed.class);
                    // The fuse is set on the spawned entity; the action counts as confirmed if at
                    // least one TNT entity is valid.
                    tnt.setFuseTicks(fuse);
                    if (tnt.isValid()) spawned++;
                }
                return spawned > 0 ? ActionResult.confirmed("Spawned " + spawned + " primed TNT", details("spawned", spawned))
                        : ActionResult.fail("BLOCKED", "TNT spawn was blocked");
            }
            case "set_difficulty" -> {
                // The name is uppercased to match the enum, so "hard" becomes HARD; an unknown
                // name makes valueOf throw, which execute reports as ERROR.
                Difficulty d = Difficulty.valueOf(((String) params.get("difficulty")).toUpperCase(Locale.ROOT));
                w.setDifficulty(d);
                // The difficulty is read back after setting it, so a change that did not apply is
                // reported as BLOCKED.
                return w.getDifficulty() == d
                        ? ActionResult.confirmed("Difficulty set to " + d.name().toLowerCase(Locale.ROOT))
                        : ActionResult.fail("BLOCKED", "Difficulty change was not applied");
            }
            case "show_title" -> {
                // Placeholders are filled from the event context; with the context from /lub test,
                // "{user}" becomes "TestViewer".
                String title = fill((String) params.get("title"), ctx);
                String sub = fill((String) params.get("subtitle"), ctx);
                p.showTitle(Title.title(Component.text(title), Component.text(sub)));
                return ActionResult.confirmed("Showed title to " + p.getName());
            }
            default -> { return ActionResult.fail("INVALID", "Unknown core action " + id); }
        }
    }

    /** Fills only {user}/{gift}/{count}. */
    static String fill(String template, Map<String, String> ctx) {
        // Each of the three keys is replaced everywhere it appears, and a key missing from the
        // context becomes an empty string; other braced text such as "{foo}" is left as is.
        String s = template;
        for (String k : new String[]{"user", "gift", "count"}) {
            s = s.replace("{" + k + "}", ctx.getOrDefault(k, ""));
        }
        return s;
    }

    /**
     * Builds a one-field object such as {"spawned": 3} to attach to a confirmed result.
     */
    private static JsonObject details(String k, int v) {
        JsonObject o = new JsonObject();
        o.addProperty(k, v);
        return o;
    }

    @Override
    public JsonObject status() {
        JsonObject o = new JsonObject();
        o.addProperty("server", Bukkit.getName() + " " + Bukkit.getVersion());
        o.addProperty("minecraftVersion", Bukkit.getMinecraftVersion());
        JsonArray players = new JsonArray();
        try {
            // A copy of the online players is iterated, and a runtime exception during the loop is
            // ignored, so the status still returns with whatever names were collected.
            for (Player pl : List.copyOf(Bukkit.getOnlinePlayers())) players.add(pl.getName());
        } catch (RuntimeException ignored) { }
        o.add("players", players);
        o.addProperty("maxPlayers", Bukkit.getMaxPlayers());
        return o;
    }

    @Override
    public JsonObject settingsSchema() {
        JsonObject o = new JsonObject();
        // A settings schema is published only for the Dropper game, and only while its adapter is
        // active.
        if (plugin.dropper() != null) o.add(DropperGame.ID, DropperGame.settingsSchema());
        return o;
    }

    @Override
    public CompletableFuture<JsonObject> readSettings(String game) {
        DropperAdapter d = plugin.dropper();
        // Other games, or no active adapter, fall back to the interface's default handling.
        if (d != null && DropperGame.ID.equals(game)) return d.read();
        return BridgeHost.super.readSettings(game);
    }

    @Override
    public CompletableFuture<JsonObject> writeSetting(String game, SettingSpec spec, int value) {
        DropperAdapter d = plugin.dropper();
        if (d != null && DropperGame.ID.equals(game)) return d.write(spec, value);
        return BridgeHost.super.writeSetting(game, spec, value);
    }

    @Override
    public void log(String level, String message) {
        // Only the level "warn" maps to WARNING; every other level is logged as INFO.
        plugin.getLogger().log("warn".equals(level) ? Level.WARNING : Level.INFO, message);
    }
}
