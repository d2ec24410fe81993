// Stand-in for Paper's Objective (not Paper).
package org.bukkit.scoreboard;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Objective {
    final Map<String, Integer> scores = new ConcurrentHashMap<>();

    public Score getScore(String entry) { return new Score(this, entry); }
}
