// Stand-in for Paper's Score (not Paper).
package org.bukkit.scoreboard;

public final class Score {
    private final Objective objective;
    private final String entry;

    Score(Objective objective, String entry) {
        this.objective = objective;
        this.entry = entry;
    }

    public boolean isScoreSet() { return objective.scores.containsKey(entry); }
    /**
     * An unset entry gives 0, but Paper also throws once the objective is unregistered.
     */
    public int getScore() { return objective.scores.getOrDefault(entry, 0); }
    public void setScore(int value) { objective.scores.put(entry, value); }
}
