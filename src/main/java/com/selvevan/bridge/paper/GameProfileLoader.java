package com.selvevan.bridge.paper;

import com.selvevan.bridge.core.ActionRegistry;
import com.selvevan.bridge.core.GameAction;
import com.selvevan.bridge.core.ParamSpec;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Loads the launcher's data-driven game profiles (games/*.yml, files starting with "_" are skipped).
 * Every action becomes a declarative {@link GameAction}:
 *
 *   id: mygame
 *   name: MY GAME
 *   actions:
 *     reset:
 *       type: function          # one fixed function (as_player defaults to true)
 *       label: Reset progress
 *       function: mygame:admin/reset
 *       approved: true          # false → never registered
 *     give_item:
 *       type: command           # fixed command + named params
 *       label: Give item
 *       command: ...
 *       params: { ... }
 *       approved: true
 *     book:
 *       type: core              # a core effect with fixed params
 *       label: Toast
 *       core: toast
 *       params: { ... }
 *       approved: true
 */
final class GameProfileLoader {
    /**
     * Owner tag: a reload clears only games this loader registered, leaving adapter and API games
     * in place.
     */
    static final String OWNER = "profiles";

    private GameProfileLoader() {}

    /** Registers every approved action; returns "id (N actions)" per loaded profile. */
    static List<String> loadAll(File dir, ActionRegistry registry, Logger log) {
        List<String> loaded = new ArrayList<>();
        // Cleared before loading so deleted files and actions disappear. A file that fails below
        // stays unregistered until a later reload.
        registry.clearGamesOwnedBy(OWNER);
        // Only .yml files count; names starting with "_" (such as the seeded _example.yml) are
        // templates and skipped.
        File[] files = dir.listFiles((d, n) -> n.endsWith(".yml") && !n.startsWith("_"));
        // A missing or unreadable directory loads nothing, and the earlier profiles have already
        // been cleared.
        if (files == null) return loaded;
        for (File f : files) {
            try {
                YamlConfiguration y = YamlConfiguration.loadConfiguration(f);
                String id = y.getString("id", "");
                String name = y.getString("name", id);
                ConfigurationSection acts = y.getConfigurationSection("actions");
                Map<String, GameAction> actions = new LinkedHashMap<>();
                int skipped = 0;
                if (acts != null) {
                    for (String aid : acts.getKeys(false)) {
                        ConfigurationSection a = acts.getConfigurationSection(aid);
                        // Scalar entries under actions are ignored silently and not counted as
                        // awaiting approval.
                        if (a == null) continue;
                        if (!a.getBoolean("approved", false)) { skipped++; continue; } // un-approved never registers
                        actions.put(aid, parse(aid, a, registry));
                    }
                }
                registry.registerGame(id, name, OWNER, actions);
                loaded.add(id + " (" + actions.size() + " actions"
                        + (skipped > 0 ? ", " + skipped + " awaiting approval" : "") + ")");
            } catch (RuntimeException e) {
                log.warning("Game profile " + f.getName() + " was not loaded: " + e.getMessage());
            }
        }
        return loaded;
    }

    private static GameAction parse(String aid, ConfigurationSection a, ActionRegistry registry) {
        String label = a.getString("label", aid);
        // The type key is required; a missing or unknown type throws.
        return switch (a.getString("type", "")) {
            case "function" -> GameAction.function(aid, label, a.getString("function"), a.getBoolean("as_player", true));
            case "command" -> GameAction.command(aid, label, a.getString("command"), params(a.getConfigurationSection("params")));
            case "core" -> {
                ConfigurationSection ps = a.getConfigurationSection("params");
                // Only top-level keys are taken, and their values are passed through as raw YAML
                // values.
                Map<String, Object> fixed = ps == null ? Map.of() : ps.getValues(false);
                yield GameAction.core(aid, label, a.getString("core", ""), fixed, registry.core());
            }
            default -> throw new IllegalArgumentException("action " + aid + ": type must be function, command or core");
        };
    }

    private static Map<String, ParamSpec> params(ConfigurationSection s) {
        Map<String, ParamSpec> out = new LinkedHashMap<>();
        if (s == null) return out;
        for (String k : s.getKeys(false)) {
            ConfigurationSection p = s.getConfigurationSection(k);
            if (p == null) continue;
            // Checked only for section entries. For example "item_id" passes, while "Item" or a
            // 41-character name rejects the file.
            if (!k.matches("[a-z0-9_]{1,40}")) throw new IllegalArgumentException("Invalid param name " + k);
            out.put(k, ParamSpec.fromMap(k, p.getValues(false)));
        }
        return out;
    }
}
