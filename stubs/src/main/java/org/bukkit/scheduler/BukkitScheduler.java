// Stand-in for Paper's BukkitScheduler (not Paper): work for the main thread, run by tick.
package org.bukkit.scheduler;

import com.selvevan.standin.StandInServer;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

public final class BukkitScheduler {
    private static final class Task {
        final Plugin plugin;
        final Runnable work;
        final long period;
        long due;

        Task(Plugin plugin, Runnable work, long due, long period) {
            this.plugin = plugin;
            this.work = work;
            this.due = due;
            this.period = period;
        }
    }

    private final List<Task> tasks = new ArrayList<>();
    private long tick;

    /**
     * Returns nothing here, unlike Paper's BukkitTask, so tasks cannot be cancelled.
     */
    public void runTask(Plugin plugin, Runnable task) { runTaskTimer(plugin, task, 0, -1); }

    /** Like Paper, a disabled plugin may not schedule; delay 0 means the next tick. */
    public synchronized void runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // A null plugin is accepted here and its task counts as the server's; Paper throws
        // IllegalArgumentException for it.
        if (plugin != null && !plugin.isEnabled())
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        tasks.add(new Task(plugin, task, tick + Math.max(1, delay), period));
    }

    /** One tick of the main thread: runs what is due; a disabled plugin's tasks are dropped. */
    public void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            tick++;
            tasks.removeIf(t -> t.plugin != null && !t.plugin.isEnabled());
            for (Task t : List.copyOf(tasks)) {
                if (t.due > tick) continue;
                due.add(t);
                if (t.period > 0) t.due = tick + t.period; else tasks.remove(t);
            }
        }
        for (Task t : due) {
            if (t.plugin != null && !t.plugin.isEnabled()) continue;
            try {
                t.work.run();
            } catch (RuntimeException e) {
                StandInServer.print("Task of " + (t.plugin == null ? "the server" : t.plugin.getName()) + " failed: " + e);
            }
        }
    }
}
