// Stand-in for Paper's PlayerInventory (not Paper): 36 slots, stacked by each material's max stack size.
package org.bukkit.inventory;

import com.selvevan.standin.StandInServer;

import java.util.Arrays;
import java.util.HashMap;

import org.bukkit.entity.Player;

public final class PlayerInventory {
    private final Player owner;
    /**
     * Only the 36 storage slots exist here, with no armor or offhand, unlike Paper's
     * PlayerInventory.
     */
    private final ItemStack[] slots = new ItemStack[36];

    public PlayerInventory(Player owner) { this.owner = owner; }

    /** Adds what fits, first onto matching stacks, then into empty slots; returns what did not fit by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            // A null item throws NullPointerException here, while Paper rejects it with
            // IllegalArgumentException.
            int max = item.getType().getMaxStackSize();
            int n = item.getAmount();
            for (int s = 0; s < slots.length && n > 0; s++) {
                if (slots[s] != null && slots[s].getType() == item.getType() && slots[s].getAmount() < max) {
                    int k = Math.min(n, max - slots[s].getAmount());
                    slots[s].setAmount(slots[s].getAmount() + k);
                    n -= k;
                }
            }
            for (int s = 0; s < slots.length && n > 0; s++) {
                if (slots[s] == null) {
                    slots[s] = new ItemStack(item.getType(), Math.min(n, max));
                    n -= slots[s].getAmount();
                }
            }
            if (n < item.getAmount()) StandInServer.print(owner + " received " + (item.getAmount() - n) + " " + item.getType());
            if (n > 0) left.put(i, new ItemStack(item.getType(), n));
        }
        return left;
    }

    public void clear() {
        Arrays.fill(slots, null);
        StandInServer.print(owner + "'s inventory was cleared");
    }
}
