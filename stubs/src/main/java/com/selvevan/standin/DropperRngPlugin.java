/*
 * Stand-in for the DropperRNG plugin (not DropperRNG): a wheel that spins for one player at a time, queues
 * the others, refuses duplicates and players still cooling down, lands on a random signed amount, and
 * fires RngSpinResultEvent then RngSpinCompletedEvent. Its config.yml says how.
 */
package com.selvevan.standin;

import dev.dropperrng.api.DropperRngApi;
import dev.dropperrng.api.RngSpinCompletedEvent;
import dev.dropperrng.api.RngSpinResultEvent;
import dev.dropperrng.core.IntegrationMode;
import dev.dropperrng.core.SpinDecision;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.OptionalInt;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Function;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class DropperRngPlugin extends JavaPlugin implements DropperRngApi, TabExecutor {
    private static final String DEFAULT_CONFIG = """
            # DropperRNG (stand-in) settings
            wheel:
              # the wheel lands on 1..max-step levels up or down
              max-step: 5
              spin-ticks: 60
              # spins waiting behind the running one; 0 = refuse while busy
              queue-size: 3
              cooldown-seconds: 10
            integration:
              # api: the result moves the player's level; preview: it is only shown
              mode: preview
              level-source: scoreboard
            """;

    private record Request(Player player, String viewer) {}

    private final Deque<Request> queue = new ArrayDeque<>();
    private final Map<UUID, Long> cooldownUntil = new HashMap<>();
    private Function<Player, OptionalInt> levels = p -> OptionalInt.empty();
    private IntegrationMode mode = IntegrationMode.PREVIEW;
    private Request spinning;
    private int ticksLeft;

    @Override
    public void onEnable() {
        File cfg = new File(getDataFolder(), "config.yml");
        try {
            if (!cfg.isFile()) {
                getDataFolder().mkdirs();
                Files.writeString(cfg.toPath(), DEFAULT_CONFIG);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Could not write " + cfg, e);
        }
        readConfig();
        getCommand("rng").setExecutor(this);
        // Registers without a ServicePriority, which this stub ServicesManager allows; Bukkit's
        // ServicesManager.register also takes a ServicePriority argument.
        Bukkit.getServicesManager().register(DropperRngApi.class, this, this);
        Bukkit.getScheduler().runTaskTimer(this, this::tick, 1, 1);
    }

    private void readConfig() {
        reloadConfig();
        mode = "api".equalsIgnoreCase(getConfig().getString("integration.mode")) ? IntegrationMode.API : IntegrationMode.PREVIEW;
        getLogger().info("Wheel mode: " + mode.name().toLowerCase());
    }

    @Override
    public IntegrationMode getMode() { return mode; }

    @Override
    public void setLevelProvider(Function<Player, OptionalInt> provider) { levels = provider; }

    @Override
    public SpinDecision requestSpin(Player target, String viewer) {
        UUID id = target.getUniqueId();
        List<Request> pending = new ArrayList<>(queue);
        if (spinning != null) pending.add(spinning);
        if (viewer != null && pending.stream().anyMatch(r -> r.player.getUniqueId().equals(id) && viewer.equals(r.viewer)))
            return decision(SpinDecision.Type.DUPLICATE, 0, 0);
        long left = cooldownUntil.getOrDefault(id, 0L) - System.currentTimeMillis();
        if (left > 0) return decision(SpinDecision.Type.COOLDOWN, 0, left);
        if (spinning == null) {
            start(new Request(target, viewer));
            return decision(SpinDecision.Type.STARTED, 0, 0);
        }
        int size = getConfig().getInt("wheel.queue-size", 3);
        if (size <= 0) return decision(SpinDecision.Type.BUSY, 0, 0);
        if (queue.size() >= size) return decision(SpinDecision.Type.QUEUE_FULL, 0, 0);
        queue.add(new Request(target, viewer));
        return decision(SpinDecision.Type.QUEUED, queue.size(), 0);
    }

    private SpinDecision decision(SpinDecision.Type type, int position, long cooldownMs) {
        getLogger().info("Spin request: " + type + (position > 0 ? " at position " + position : ""));
        return new SpinDecision(type, position, cooldownMs);
    }

    private void start(Request r) {
        spinning = r;
        ticksLeft = Math.max(1, getConfig().getInt("wheel.spin-ticks", 60));
        getLogger().info("The wheel spins for " + r.player.getName());
    }

    private void tick() {
        if (spinning != null && --ticksLeft <= 0) finish();
        if (spinning == null && !queue.isEmpty()) start(queue.poll());
    }

    private void finish() {
        Request r = spinning;
        spinning = null;
        int step = Math.max(1, getConfig().getInt("wheel.max-step", 5));
        ThreadLocalRandom rnd = ThreadLocalRandom.current();
        int amount = rnd.nextInt(1, step + 1) * (rnd.nextBoolean() ? 1 : -1);
        OptionalInt level = r.player.isOnline() ? levels.apply(r.player) : OptionalInt.empty();
        OptionalInt requested = level.isPresent() ? OptionalInt.of(level.getAsInt() + amount) : OptionalInt.empty();
        getLogger().info("The wheel landed on " + (amount > 0 ? "+" : "") + amount + " for " + r.player.getName()
                + (requested.isPresent() ? " (level " + level.getAsInt() + " -> " + requested.getAsInt() + ")" : ""));
        RngSpinResultEvent result = new RngSpinResultEvent(mode, r.player.getUniqueId(), requested);
        Bukkit.getPluginManager().callEvent(result);
        Bukkit.getPluginManager().callEvent(new RngSpinCompletedEvent(r.player.getName(), r.viewer, amount, level,
                requested, result.getAppliedDestination(), mode));
        cooldownUntil.put(r.player.getUniqueId(),
                System.currentTimeMillis() + 1000L * getConfig().getInt("wheel.cooldown-seconds", 10));
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length != 1 || !Objects.equals(args[0], "reload")) return false;
        readConfig();
        sender.sendMessage("DropperRNG reloaded (mode " + mode.name().toLowerCase() + ")");
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return List.of("reload");
    }
}
