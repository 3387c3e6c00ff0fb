// Stand-in of Pipez's ExtractScreen: one tab button per pipe type; pressing a tab selects it and rebuilds the widgets.
package de.maxhenkel.pipez.gui;

import java.util.function.Supplier;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public class ExtractScreen extends Screen {
    private final ExtractContainer menu;
    private int currentindex;

    public ExtractScreen(ExtractContainer container, Inventory playerInventory, Component title) {
        super(title);
        this.menu = container;
        this.currentindex = Math.max(container.getIndex(), 0);
    }

    public ExtractContainer getMenu() {
        return menu;
    }

    public int getGuiLeft() {
        return (width - 176) / 2;
    }

    public int getGuiTop() {
        return (height - 196) / 2;
    }

    @Override
    protected void init() {
        // Only the type tabs are built here, while Pipez's screen also adds the side's redstone,
        // distribution and filter controls.
        for (int i = 0; i < menu.getPipe().getPipeTypes().length; i++) {
            int index = i;
            addRenderableWidget(new Button(getGuiLeft() - 26, getGuiTop() + 5 + i * 25, 24, 24, Component.literal(String.valueOf(i)), button -> {
                currentindex = index;
                rebuildWidgets();
            }, Supplier::get));
        }
    }
}
