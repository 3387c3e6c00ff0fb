/*
 * Registers four upgrade items under the pipez_optimizer namespace through a NeoForge deferred
 * register. Each supplier builds a Pipez UpgradeItem with the INFINITY upgrade, so the four items
 * share one upgrade behaviour and differ only by registry id.
 */
package com.cysaza.pipez_optimizer.registry;

import de.maxhenkel.pipez.Upgrade;
import de.maxhenkel.pipez.items.UpgradeItem;

import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModItems {

    /**
     * The suppliers below run only once this register is attached to a mod event bus, and the
     * DeferredItem handles resolve only after that registration.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("pipez_optimizer");

    public static final DeferredItem<Item> ATM_UPGRADE = ITEMS.register("atm_upgrade",
            () -> new UpgradeItem(Upgrade.INFINITY));
    public static final DeferredItem<Item> VIBRANIUM_UPGRADE = ITEMS.register("vibranium_upgrade",
            () -> new UpgradeItem(Upgrade.INFINITY));
    public static final DeferredItem<Item> UNOBTAINIUM_UPGRADE = ITEMS.register("unobtainium_upgrade",
            () -> new UpgradeItem(Upgrade.INFINITY));
    public static final DeferredItem<Item> STELLAR_UPGRADE = ITEMS.register("stellar_upgrade",
            () -> new UpgradeItem(Upgrade.INFINITY));

}
