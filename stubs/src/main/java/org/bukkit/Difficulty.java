// Stand-in for Paper's Difficulty (not Paper).
package org.bukkit;

public enum Difficulty { PEACEFUL, EASY, NORMAL, HARD }
