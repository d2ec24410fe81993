package com.selvevan.bridge.api;

import com.selvevan.bridge.core.ActionHandler;
import com.selvevan.bridge.core.ActionRegistry;
import com.selvevan.bridge.core.GameAction;
import com.selvevan.bridge.core.ParamSpec;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.plugin.Plugin;

/**
 * Facade other plugins use to register game actions. Backed by the bridge's own
 * {@link ActionRegistry}, so actions registered here are resolved and validated
 * like every other registered game action.
 */
public final class SelveVanBridgeApi {

    /**
     * Volatile so a registry installed on one thread is seen by callers on others; it stays null
     * until install, which game() rejects and unregisterAll treats as nothing to remove.
     */
    private static volatile ActionRegistry registry;
    private static volatile Runnable onChange = () -> {};

    private SelveVanBridgeApi() {}

    /** Installs the backing registry and the callback run after every change. */
    public static void install(ActionRegistry r, Runnable changed) {
        registry = r;
        // A null callback becomes a no-op, so the unguarded run() calls below never hit null.
        onChange = changed == null ? () -> {} : changed;
    }

    /** Start registering a game id, contributed under the owner {@code plugin:<pluginName>}. */
    public static GameBuilder game(Plugin owner, String id, String displayName) {
        Objects.requireNonNull(owner, "owner");
        if (registry == null) throw new IllegalStateException("SelveVanBridge is not enabled");
        // The prefix keeps plugin owners apart from ActionRegistry.ADAPTER_OWNER; a plugin named
        // "adapter" becomes "plugin:adapter".
        return new GameBuilder("plugin:" + owner.getName(), id, displayName);
    }

    /** Remove everything this plugin previously registered. */
    public static void unregisterAll(Plugin owner) {
        if (registry == null) return;
        registry.clearGamesOwnedBy("plugin:" + owner.getName());
        onChange.run();
    }

    public static final class GameBuilder {
        private final String owner;
        private final String id;
        private final String name;
        private final Map<String, GameAction> actions = new LinkedHashMap<>();

        private GameBuilder(String owner, String id, String name) {
            this.owner = owner;
            this.id = id;
            this.name = name;
        }

        /**
         * A repeated actionId replaces the earlier entry in place; insertion order is kept.
         */
        public GameBuilder action(String actionId, String label,
                                  Map<String, ParamSpec> params, ActionHandler handler) {
            actions.put(actionId, GameAction.handler(actionId, label, params, handler));
            return this;
        }

        public void register() {
            // Ids are checked only here, so an invalid game or action id throws at register(), not
            // at game() or action().
            registry.registerGame(id, name, owner, actions);
            onChange.run();
        }
    }
}
