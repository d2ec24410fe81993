// Stand-in for Paper's Event (not Paper).
package org.bukkit.event;

public abstract class Event {
}
