// Stand-in for Paper's ItemStack (not Paper).
package org.bukkit.inventory;

import org.bukkit.Material;

/**
 * Final here, unlike Paper's ItemStack.
 */
public final class ItemStack {
    private final Material type;
    private int amount;

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
}
