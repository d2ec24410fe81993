// Stand-in for Paper's Scoreboard (not Paper): objectives by name, changed by the scoreboard command.
package org.bukkit.scoreboard;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Scoreboard {
    private final Map<String, Objective> objectives = new ConcurrentHashMap<>();

    public Objective getObjective(String name) { return objectives.get(name); }

    /**
     * Name only here; Paper also takes criteria and a display name.
     */
    public Objective registerNewObjective(String name) {
        if (objectives.containsKey(name)) throw new IllegalArgumentException("An objective called " + name + " already exists");
        Objective o = new Objective();
        objectives.put(name, o);
        return o;
    }
}
