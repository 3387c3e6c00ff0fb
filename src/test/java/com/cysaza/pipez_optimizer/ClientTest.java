/*
 * Drives client GUI and tooltips through the shared Minecraft instance: extract screens are opened
 * and rendered, tabs are pressed through their buttons, and widget values are read back. The tests
 * cover the remembered-tab file, compact and exact rate tooltips, the settings panel, the path
 * from the panel to the server pipe, and the Jade rate line. Config flags are static and shared,
 * so any test that changes one restores it in a finally block, and screens are closed so the next
 * test starts without one.
 */
package com.cysaza.pipez_optimizer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysaza.pipez_optimizer.conduit.IOptimizedPipe;
import com.cysaza.pipez_optimizer.config.OptConfig;
import com.cysaza.pipez_optimizer.gui.TechCheckbox;
import com.cysaza.pipez_optimizer.gui.TinyOperationButton;
import com.cysaza.pipez_optimizer.mixin.ExtractScreenAccessor;
import com.cysaza.pipez_optimizer.registry.ModItems;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.maxhenkel.pipez.blocks.ModBlocks;
import de.maxhenkel.pipez.blocks.tileentity.PipeLogicTileEntity;
import de.maxhenkel.pipez.gui.ExtractContainer;
import de.maxhenkel.pipez.gui.ExtractScreen;
import de.maxhenkel.pipez.integration.waila.HUDHandlerPipes;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import snownee.jade.impl.BlockAccessorImpl;

/**
 * Only the memory test carries an order value, which makes it run before the others.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ClientTest {
    private static final Direction WEST = Direction.WEST;
    private final Minecraft mc = Minecraft.getInstance();

    /**
     * Index -1 asks for no particular tab and lets the screen choose one. The render call builds
     * the widgets that the assertions read.
     */
    private ExtractScreen open(PipeLogicTileEntity pipe, int index) {
        ExtractScreen screen = new ExtractScreen(new ExtractContainer(pipe, WEST, index), new Inventory(), Component.empty());
        mc.setScreen(screen);
        mc.render();
        return screen;
    }

    /**
     * Relies on the tab buttons being the first children of the screen, so the child at position
     * tab is that tab's button. The render afterwards rebuilds the panel.
     */
    private void pressTab(ExtractScreen screen, int tab) {
        ((Button) screen.children().get(tab)).onPress();
        mc.render();
    }

    private static <T extends AbstractWidget> List<T> widgets(ExtractScreen screen, Class<T> type) {
        return screen.children().stream().filter(type::isInstance).map(type::cast).toList();
    }

    private static int index(ExtractScreen screen) {
        return ((ExtractScreenAccessor) screen).pipez_opt$getCurrentIndex();
    }

    /**
     * Simulates holding Shift while the tooltip is built. The finally block clears it, so a
     * failing assertion cannot leave Shift held for later tests.
     */
    private static List<String> tooltip(ItemStack stack, boolean shift) {
        Minecraft.getInstance().keyboardHandler.shiftDown = shift;
        try {
            return stack.getTooltipLines().stream().map(Component::getString).toList();
        } finally {
            Minecraft.getInstance().keyboardHandler.shiftDown = false;
        }
    }

    @Test
    @Order(1)
    void lastTabIsRememberedPerPipeSide() throws Exception {
        Path memory = FMLPaths.CONFIGDIR.get().resolve("pipez_optimizer").resolve("last_tab_memory.json");
        Files.createDirectories(memory.getParent());
        // A corrupt memory file must not break opening, so the first screen falls back to tab 0.
        Files.writeString(memory, "{ not json");
        BlockPos pos = new BlockPos(100, 0, 0);
        PipeLogicTileEntity pipe = TestGame.pipe(mc.level, pos, ModBlocks.UNIVERSAL_PIPE);
        ExtractScreen screen = open(pipe, -1);
        assertEquals(0, index(screen));
        pressTab(screen, 2);
        mc.setScreen(null);
        JsonObject saved = JsonParser.parseString(Files.readString(memory)).getAsJsonObject();
        // The key is dimension, packed position and side value joined by "|". West's 3D data value
        // is 4, so the key ends in "|4" and maps to tab 2.
        assertEquals(2, saved.get("minecraft:overworld|" + pos.asLong() + "|" + WEST.get3DDataValue()).getAsInt());
        // Opening with -1 restores the remembered tab, while an explicit index takes precedence
        // over memory.
        assertEquals(2, index(open(pipe, -1)));
        assertEquals(1, index(open(pipe, 1)));
        mc.setScreen(null);

        // An item pipe placed at the same position opens on tab 0 even though tab 2 is remembered
        // there.
        assertEquals(0, index(open(TestGame.pipe(mc.level, pos, ModBlocks.ITEM_PIPE), -1)));
        // With memory disabled, a tab press is neither restored on reopening nor written to the
        // file.
        OptConfig.rememberLastTabEnabled = false;
        try {
            PipeLogicTileEntity other = TestGame.pipe(mc.level, new BlockPos(102, 0, 0), ModBlocks.UNIVERSAL_PIPE);
            pressTab(open(other, -1), 3);
            assertEquals(0, index(open(other, -1)));
            mc.setScreen(null);
        } finally {
            OptConfig.rememberLastTabEnabled = true;
        }
        // The file still holds only the single entry written for the first pipe.
        assertEquals(1, JsonParser.parseString(Files.readString(memory)).getAsJsonObject().size());
    }

    @Test
    void upgradeTooltipsShowRatesCompactOrExact() {
        // Without Shift the rates are compacted: 4096 shows as 4.1k and 1,000,000 as 1M.
        assertEquals(List.of("ATM Upgrade", "Items: 4.1k every 1 ticks", "Fluids: 1M mB every 1 ticks",
                "Energy: 10M FE every 1 ticks", "Gas: 4M mB every 1 ticks"), tooltip(new ItemStack(ModItems.ATM_UPGRADE.get()), false).subList(0, 5));
        // With Shift held, the same rates appear in full with digit grouping, and the hint line is
        // gone.
        List<String> exact = tooltip(new ItemStack(ModItems.ATM_UPGRADE.get()), true);
        assertEquals(List.of("Items: 4,096 every 1 ticks", "Fluids: 1,000,000 mB every 1 ticks",
                "Energy: 10,000,000 FE every 1 ticks", "Gas: 4,000,000 mB every 1 ticks"), exact.subList(1, 5));
        assertFalse(exact.contains("Hold Shift for exact numbers"));

        ItemStack basic = new ItemStack(de.maxhenkel.pipez.items.ModItems.BASIC_UPGRADE.get());
        List<String> lines = tooltip(basic, false);
        // The basic upgrade's item line carries its frequency of 15, and 1024 FE compacts to
        // 1.02k.
        assertEquals(List.of("Items: 8 every 15 ticks", "Fluids: 100 mB every 1 ticks", "Energy: 1.02k FE every 1 ticks",
                "Gas: 400 mB every 1 ticks"), lines.subList(1, 5));
        // Without Shift the last line is the hint, coloured dark grey.
        assertEquals("Hold Shift for exact numbers", lines.get(lines.size() - 1));
        List<Component> components = basic.getTooltipLines();
        assertEquals(ChatFormatting.DARK_GRAY, ((MutableComponent) components.get(components.size() - 1)).getColor());
        // An item that is not an upgrade gets no rate lines.
        assertEquals(List.of("item.minecraft.stone"), tooltip(new ItemStack(Items.STONE), false));
    }

    @Test
    void panelShowsTheSideSettingsAndFollowsTabsAndUpgrades() {
        PipeLogicTileEntity pipe = TestGame.pipe(mc.level, new BlockPos(110, 0, 0), ModBlocks.UNIVERSAL_PIPE);
        ExtractScreen screen = open(pipe, 0);
        // With no upgrade, tab 0 shows frequency 20 with two checkboxes and the plus and minus
        // buttons, while tab 2 shows 1 and a single checkbox.
        assertEquals("20", widgets(screen, EditBox.class).get(0).getValue());
        assertEquals(2, widgets(screen, TechCheckbox.class).size());
        assertEquals(2, widgets(screen, TinyOperationButton.class).size());
        pressTab(screen, 2);
        assertEquals("1", widgets(screen, EditBox.class).get(0).getValue());
        assertEquals(1, widgets(screen, TechCheckbox.class).size());

        pressTab(screen, 0);
        // An upgrade installed while the screen is open is picked up on the next render, which
        // shows its 15 without reopening the screen.
        pipe.setUpgradeItem(WEST, new ItemStack(de.maxhenkel.pipez.items.ModItems.BASIC_UPGRADE.get()));
        mc.render();
        assertEquals("15", widgets(screen, EditBox.class).get(0).getValue());

        // With item custom frequency disabled, leaving tab 0 and coming back rebuilds it without
        // the frequency box.
        OptConfig.enableItemCustomFreq = false;
        try {
            pressTab(screen, 1);
            pressTab(screen, 0);
            assertTrue(widgets(screen, EditBox.class).isEmpty());
        } finally {
            OptConfig.enableItemCustomFreq = true;
            mc.setScreen(null);
        }
    }

    @Test
    void panelSettingsReachTheServerPipe() {
        BlockPos pos = new BlockPos(120, 0, 0);
        IOptimizedPipe server = (IOptimizedPipe) TestGame.pipe(TestGame.SERVER.overworld(), pos, ModBlocks.ITEM_PIPE);
        IOptimizedPipe client = (IOptimizedPipe) TestGame.pipe(mc.level, pos, ModBlocks.ITEM_PIPE);
        // Standing at x 118 puts the player about 2.6 blocks from the pipe centre at 120.5
        // (squared distance 6.75), well inside the 8-block reach the server checks.
        mc.player.setPos(new Vec3(118, 0, 0));
        ExtractScreen screen = open((PipeLogicTileEntity) client, 0);
        EditBox box = widgets(screen, EditBox.class).get(0);
        // Two backspaces clear the default "20" before typing 7. Each checkbox click then turns
        // its setting on.
        box.keyPressed(EditBox.KEY_BACKSPACE, 0, 0);
        box.keyPressed(EditBox.KEY_BACKSPACE, 0, 0);
        box.charTyped('7', 0);
        widgets(screen, TechCheckbox.class).forEach(c -> c.onClick(0, 0));
        // One server tick runs the queued payload work. After it, both server and client hold 7
        // and both toggles.
        TestGame.SERVER.tick();
        assertEquals(7, server.pipez_opt$getCustomFreq(WEST, 0));
        assertEquals(7, client.pipez_opt$getCustomFreq(WEST, 0));
        assertTrue(server.pipez_opt$isTransferCorrectionEnabled(WEST, 0));
        assertTrue(server.pipez_opt$isSmartSleepDisabled(WEST, 0));

        List<TinyOperationButton> plusMinus = widgets(screen, TinyOperationButton.class);
        // The buttons stop at the ends of the range: plus at 200 and minus at 1 leave the value
        // unchanged. Typing 250 reaches the server as 200.
        box.setValue("200");
        plusMinus.get(0).onPress();
        assertEquals("200", box.getValue());
        box.setValue("1");
        plusMinus.get(1).onPress();
        assertEquals("1", box.getValue());
        box.setValue("250");
        TestGame.SERVER.tick();
        assertEquals(200, server.pipez_opt$getCustomFreq(WEST, 0));
        // Setting 20 back leaves no custom-frequency tag in the server save, so a value equal to
        // the default is not stored.
        box.setValue("20");
        TestGame.SERVER.tick();
        assertFalse(((PipeLogicTileEntity) server).saveWithoutMetadata(RegistryAccess.BUILTIN).contains("PipezOptCustomFreqs"));
        // At x 100 the player is about 20.5 blocks away, a squared distance far above 64, so the
        // server drops the request. The client shows 9, but the server save still has no custom
        // frequency.
        mc.player.setPos(new Vec3(100, 0, 0));
        box.setValue("9");
        TestGame.SERVER.tick();
        assertEquals(9, client.pipez_opt$getCustomFreq(WEST, 0));
        assertFalse(((PipeLogicTileEntity) server).saveWithoutMetadata(RegistryAccess.BUILTIN).contains("PipezOptCustomFreqs"));
        mc.setScreen(null);
    }

    @Test
    void jadeLineShowsTheExactRateAndFrequency() {
        BlockPos pos = new BlockPos(130, 0, 0);
        PipeLogicTileEntity pipe = TestGame.pipe(TestGame.SERVER.overworld(), pos, ModBlocks.ITEM_PIPE);
        // The hit at x 130.05 lands on the west face, which is the extracting side that carries
        // the ATM upgrade and frequency 5.
        pipe.setExtracting(WEST, true);
        pipe.setUpgradeItem(WEST, new ItemStack(ModItems.ATM_UPGRADE.get()));
        ((IOptimizedPipe) pipe).pipez_opt$setCustomFreq(WEST, 0, 5);
        CompoundTag west = new CompoundTag();
        HUDHandlerPipes.INSTANCE.appendServerData(west, new BlockAccessorImpl(pipe.getLevel(), new BlockHitResult(new Vec3(130.05, 0.5, 0.5), pos)));
        ListTag lines = west.getList("Tooltips", Tag.TAG_STRING);
        assertEquals(1, lines.size());
        JsonObject json = JsonParser.parseString(((StringTag) lines.get(0)).getAsString()).getAsJsonObject();
        assertEquals("tooltip.pipez_optimizer.rate.item", json.get("translate").getAsString());
        // The single line is a translatable component. Its arguments are the rate as an exact
        // grouped string and the frequency 5 as a number.
        assertEquals("[\"4,096\",5]", json.get("with").toString());

        CompoundTag east = new CompoundTag();
        // The east face at x 130.95 is not extracting, so no Tooltips list is written.
        HUDHandlerPipes.INSTANCE.appendServerData(east, new BlockAccessorImpl(pipe.getLevel(), new BlockHitResult(new Vec3(130.95, 0.5, 0.5), pos)));
        assertFalse(east.contains("Tooltips"));
    }
}
