/*
 * Declares the mod's configuration schema once, at class initialisation, and mirrors loaded values
 * into plain static fields. The static block walks a ModConfigSpec builder through three sections,
 * General, Optimization and Upgrades, where Upgrades has item, fluid, energy and gas subsections,
 * and then freezes them into SPEC. onConfigLoad copies the frequency toggles, the tab option and
 * the sleep limits into the mutable fields whenever SPEC's config loads or reloads. It also
 * derives the per-type sleep flags from those limits. Code that reads the mutable fields before
 * the first load sees their initialiser defaults.
 */
package com.cysaza.pipez_optimizer.config;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

@EventBusSubscriber(modid = "pipez_optimizer", bus = EventBusSubscriber.Bus.MOD)
public class OptConfig {

    /**
     * Declared above the static block so it is already initialised when the block runs, because
     * static initialisers execute in textual order.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();
    public static final ModConfigSpec SPEC;

    public static final ModConfigSpec.BooleanValue ENABLE_ITEM_CUSTOM_FREQ;
    public static final ModConfigSpec.BooleanValue ENABLE_FLUID_CUSTOM_FREQ;
    public static final ModConfigSpec.BooleanValue ENABLE_ENERGY_CUSTOM_FREQ;
    public static final ModConfigSpec.BooleanValue ENABLE_GAS_CUSTOM_FREQ;
    public static final ModConfigSpec.BooleanValue REMEMBER_LAST_TAB;

    /**
     * Plain mirrors refreshed by onConfigLoad; their initial values equal the spec defaults, so
     * behaviour matches before the first load event.
     */
    public static boolean enableItemCustomFreq = true;
    public static boolean enableFluidCustomFreq = true;
    public static boolean enableEnergyCustomFreq = true;
    public static boolean enableGasCustomFreq = true;
    public static boolean rememberLastTabEnabled = true;

    public static final ModConfigSpec.BooleanValue SMART_SLEEP_TOGGLE;
    public static final ModConfigSpec.IntValue ITEM_MAX_SLEEP;
    public static final ModConfigSpec.IntValue FLUID_MAX_SLEEP;
    public static final ModConfigSpec.IntValue ENERGY_MAX_SLEEP;
    public static final ModConfigSpec.IntValue GAS_MAX_SLEEP;

    /**
     * Sleep limits in ticks, copied from the spec on load; a 0 here turns the matching derived
     * flag below to false.
     */
    public static int itemMaxSleep = 40;
    public static int fluidMaxSleep = 40;
    public static int energyMaxSleep = 5;
    public static int gasMaxSleep = 40;
    public static boolean smartSleepToggleEnabled = true;
    /**
     * Not read from the file: onConfigLoad sets each one to whether its max sleep is above 0, so
     * the true defaults agree with the nonzero default limits.
     */
    public static boolean itemSleepEnabled = true;
    public static boolean fluidSleepEnabled = true;
    public static boolean energySleepEnabled = true;
    public static boolean gasSleepEnabled = true;

    /**
     * onConfigLoad copies none of these rate values into a static field.
     */
    public static final ModConfigSpec.IntValue ITEM_RATE_ATM;
    public static final ModConfigSpec.IntValue ITEM_RATE_VIBRANIUM;
    public static final ModConfigSpec.IntValue ITEM_RATE_UNOBTAINIUM;
    public static final ModConfigSpec.IntValue ITEM_RATE_STELLAR;

    public static final ModConfigSpec.IntValue FLUID_RATE_ATM;
    public static final ModConfigSpec.IntValue FLUID_RATE_VIBRANIUM;
    public static final ModConfigSpec.IntValue FLUID_RATE_UNOBTAINIUM;
    public static final ModConfigSpec.IntValue FLUID_RATE_STELLAR;

    public static final ModConfigSpec.IntValue ENERGY_RATE_ATM;
    public static final ModConfigSpec.IntValue ENERGY_RATE_VIBRANIUM;
    public static final ModConfigSpec.IntValue ENERGY_RATE_UNOBTAINIUM;
    public static final ModConfigSpec.IntValue ENERGY_RATE_STELLAR;

    public static final ModConfigSpec.IntValue GAS_RATE_ATM;
    public static final ModConfigSpec.IntValue GAS_RATE_VIBRANIUM;
    public static final ModConfigSpec.IntValue GAS_RATE_UNOBTAINIUM;
    public static final ModConfigSpec.IntValue GAS_RATE_STELLAR;

    static {
        // Each push opens a named section and must be matched by a pop, otherwise every later key
        // lands one level deeper; General holds the four frequency toggles and the tab option.
        BUILDER.push("General");

        // ConfigUtil.c runs during class initialisation, so the comment language written into the
        // file follows the JVM default locale at that moment; a zh_CN locale, for example, picks
        // the second array.
        ENABLE_ITEM_CUSTOM_FREQ = BUILDER.comment(ConfigUtil.c(
                new String[]{"Enable custom extraction frequency for Item Pipes (1-200 ticks)."},
                new String[]{"是否允许玩家自定义【物品管道】的抽取频率（1~200 tick）。"}
        )).define("enableItemCustomFrequency", true);

        ENABLE_FLUID_CUSTOM_FREQ = BUILDER.comment(ConfigUtil.c(
                new String[]{"Enable custom extraction frequency for Fluid Pipes (1-200 ticks)."},
                new String[]{"是否允许玩家自定义【流体管道】的抽取频率（1~200 tick）。"}
        )).define("enableFluidCustomFrequency", true);

        ENABLE_ENERGY_CUSTOM_FREQ = BUILDER.comment(ConfigUtil.c(
                new String[]{"Enable custom extraction frequency for Energy Pipes (1-200 ticks)."},
                new String[]{"是否允许玩家自定义【能量管道】的抽取频率（1~200 tick）。"}
        )).define("enableEnergyCustomFrequency", true);

        ENABLE_GAS_CUSTOM_FREQ = BUILDER.comment(ConfigUtil.c(
                new String[]{"Enable custom extraction frequency for Gas Pipes (1-200 ticks)."},
                new String[]{"是否允许玩家自定义【气体管道】的抽取频率（1~200 tick）。"}
        )).define("enableGasCustomFrequency", true);

        // Multi-line comments are passed as extra array elements, one element per line in the
        // generated file.
        REMEMBER_LAST_TAB = BUILDER.comment(ConfigUtil.c(
                new String[]{"Remember the last selected transfer type tab for each pipe connection and restore it when reopening the pipe GUI. [true / false]",
                        "This only stores data in the client config folder, never in the world save."},
                new String[]{"\u8bb0\u4f4f\u6bcf\u4e2a\u7ba1\u9053\u8fde\u63a5\u9762\u6700\u540e\u9009\u62e9\u7684\u4f20\u8f93\u7c7b\u578b\u6807\u7b7e\u9875\uff0c\u4e0b\u6b21\u6253\u5f00\u8be5\u7ba1\u9053 GUI \u65f6\u81ea\u52a8\u6062\u590d\u3002[true / false]",
                        "\u6570\u636e\u53ea\u4fdd\u5b58\u5728\u5ba2\u6237\u7aef config \u6587\u4ef6\u5939\u4e2d\uff0c\u7edd\u4e0d\u5199\u5165\u4e16\u754c\u5b58\u6863\u3002"}
        )).define("enableRememberLastTab", true);

        BUILDER.pop();

        BUILDER.push("Optimization");

        // onConfigLoad stores this flag unchanged and derives nothing from it, so the per-type
        // sleep flags depend only on the max-sleep limits.
        SMART_SLEEP_TOGGLE = BUILDER.comment(ConfigUtil.c(
                new String[]{"Show the Smart Sleep toggle in the pipe GUI. [true / false]",
                        "When disabled, the toggle disappears from the GUI and smart sleep is always ON for every connection.",
                        "Note: if a pipe type's max sleep time is set to 0, that type never sleeps regardless of this setting."},
                new String[]{"\u662f\u5426\u5728\u7ba1\u9053 GUI \u4e2d\u663e\u793a\u3010\u667a\u80fd\u4f11\u7720\u3011\u5f00\u5173\u3002 [true / false]",
                        "\u5173\u95ed\u540e\uff0cGUI \u4e2d\u7684\u667a\u80fd\u4f11\u7720\u5f00\u5173\u5b8c\u5168\u6d88\u5931\uff0c\u6240\u6709\u8fde\u63a5\u9762\u9ed8\u8ba4\u5f00\u542f\u667a\u80fd\u4f11\u7720\u3002",
                        "\u6ce8\u610f\uff1a\u82e5\u67d0\u7ba1\u9053\u7c7b\u578b\u7684\u6700\u5927\u4f11\u7720\u65f6\u95f4\u914d\u7f6e\u4e3a 0\uff0c\u5219\u8be5\u7c7b\u578b\u6c38\u8fdc\u4e0d\u8fdb\u5165\u4f11\u7720\uff0c\u4e0e\u6b64\u9879\u65e0\u5173\u3002"}
        )).define("enableSmartSleepToggle", true);

        // Limits accept 0 to 1200 ticks; 1200 is one minute at 20 ticks per second.
        ITEM_MAX_SLEEP = BUILDER.comment(ConfigUtil.c(
                new String[]{"Max sleep ticks for Item Pipes when empty/full. 0 = disable sleep for this pipe type."},
                new String[]{"物品管道在空/满时的最大休眠时间（tick）。0 = 关闭该类型休眠。"}
        )).defineInRange("itemMaxSleep", 40, 0, 1200);

        FLUID_MAX_SLEEP = BUILDER.comment(ConfigUtil.c(
                new String[]{"Max sleep ticks for Fluid Pipes when empty/full. 0 = disable sleep for this pipe type."},
                new String[]{"流体管道在空/满时的最大休眠时间（tick）。0 = 关闭该类型休眠。"}
        )).defineInRange("fluidMaxSleep", 40, 0, 1200);

        // Energy defaults to 5 ticks rather than 40, the only type with a shorter default limit.
        ENERGY_MAX_SLEEP = BUILDER.comment(ConfigUtil.c(
                new String[]{"Max sleep ticks for Energy Pipes when empty/full. 0 = disable sleep. Keep low to prevent power loss."},
                new String[]{"能量管道在空/满时的最大休眠时间（tick）。0 = 关闭该类型休眠。（建议保持较低以防断电）"}
        )).defineInRange("energyMaxSleep", 5, 0, 1200);

        GAS_MAX_SLEEP = BUILDER.comment(ConfigUtil.c(
                new String[]{"Max sleep ticks for Gas Pipes when empty/full. 0 = disable sleep for this pipe type."},
                new String[]{"气体管道在空/满时的最大休眠时间（tick）。0 = 关闭该类型休眠。"}
        )).defineInRange("gasMaxSleep", 40, 0, 1200);

        BUILDER.pop();

        // Upgrades nests a second level, giving keys such as Upgrades.Item.itemRateAtm; the two
        // pops at the end close Gas and then Upgrades.
        BUILDER.push("Upgrades");

        BUILDER.push("Item");
        // Item defaults rise by a factor of 16 per tier: 4096, 65536, 1048576, 16777216. Every
        // rate must lie between 1 and Integer.MAX_VALUE.
        ITEM_RATE_ATM = BUILDER.comment(ConfigUtil.c(new String[]{"Transfer rate for ATM Upgrade"}, new String[]{"ATM升级的传输速率"})).defineInRange("itemRateAtm", 4096, 1, Integer.MAX_VALUE);
        ITEM_RATE_VIBRANIUM = BUILDER.comment(ConfigUtil.c(new String[]{"Transfer rate for Vibranium Upgrade"}, new String[]{"振金升级的传输速率"})).defineInRange("itemRateVibranium", 65536, 1, Integer.MAX_VALUE);
        ITEM_RATE_UNOBTAINIUM = BUILDER.comment(ConfigUtil.c(new String[]{"Transfer rate for Unobtainium Upgrade"}, new String[]{"难得素升级的传输速率"})).defineInRange("itemRateUnobtainium", 1048576, 1, Integer.MAX_VALUE);
        ITEM_RATE_STELLAR = BUILDER.comment(ConfigUtil.c(new String[]{"Transfer rate for Stellar Upgrade"}, new String[]{"恒星合金升级的传输速率"})).defineInRange("itemRateStellar", 16777216, 1, Integer.MAX_VALUE);
        BUILDER.pop();

        BUILDER.push("Fluid");
        // Fluid defaults step by 16 (1000000, 16000000, 256000000) and then reach 1000000000;
        // another factor of 16 would give 4096000000, above Integer.MAX_VALUE.
        FLUID_RATE_ATM = BUILDER.comment(ConfigUtil.c(new String[]{"Transfer rate for ATM Upgrade"}, new String[]{"ATM升级的传输速率"})).defineInRange("fluidRateAtm", 1000000, 1, Integer.MAX_VALUE);
        FLUID_RATE_VIBRANIUM = BUILDER.comment(ConfigUtil.c(new String[]{"Transfer rate for Vibranium Upgrade"}, new String[]{"振金升级的传输速率"})).defineInRange("fluidRateVibranium", 16000000, 1, Integer.MAX_VALUE);
        FLUID_RATE_UNOBTAINIUM = BUILDER.comment(ConfigUtil.c(new String[]{"Transfer rate for Unobtainium Upgrade"}, new String[]{"难得素升级的传输速率"})).defineInRange("fluidRateUnobtainium", 256000000, 1, Integer.MAX_VALUE);
        FLUID_RATE_STELLAR = BUILDER.comment(ConfigUtil.c(new String[]{"Transfer rate for Stellar Upgrade"}, new String[]{"恒星合金升级的传输速率"})).defineInRange("fluidRateStellar", 1000000000, 1, Integer.MAX_VALUE);
        BUILDER.pop();

        BUILDER.push("Energy");
        // Energy defaults grow by 10, then 5, then 3: 10000000, 100000000, 500000000, 1500000000,
        // all below Integer.MAX_VALUE of 2147483647.
        ENERGY_RATE_ATM = BUILDER.comment(ConfigUtil.c(new String[]{"Transfer rate for ATM Upgrade"}, new String[]{"ATM升级的传输速率"})).defineInRange("energyRateAtm", 10000000, 1, Integer.MAX_VALUE);
        ENERGY_RATE_VIBRANIUM = BUILDER.comment(ConfigUtil.c(new String[]{"Transfer rate for Vibranium Upgrade"}, new String[]{"振金升级的传输速率"})).defineInRange("energyRateVibranium", 100000000, 1, Integer.MAX_VALUE);
        ENERGY_RATE_UNOBTAINIUM = BUILDER.comment(ConfigUtil.c(new String[]{"Transfer rate for Unobtainium Upgrade"}, new String[]{"难得素升级的传输速率"})).defineInRange("energyRateUnobtainium", 500000000, 1, Integer.MAX_VALUE);
        ENERGY_RATE_STELLAR = BUILDER.comment(ConfigUtil.c(new String[]{"Transfer rate for Stellar Upgrade"}, new String[]{"恒星合金升级的传输速率"})).defineInRange("energyRateStellar", 1500000000, 1, Integer.MAX_VALUE);
        BUILDER.pop();

        BUILDER.push("Gas");
        // Gas repeats the factor-16 step for three tiers (4000000, 64000000, 512000000) and tops
        // out at 1500000000, the same as energy.
        GAS_RATE_ATM = BUILDER.comment(ConfigUtil.c(
                new String[]{"Transfer rate for ATM Upgrade"}, new String[]{"ATM升级的传输速率"}))
                .defineInRange("gasRateAtm", 4000000, 1, Integer.MAX_VALUE);
        GAS_RATE_VIBRANIUM = BUILDER.comment(ConfigUtil.c(
                new String[]{"Transfer rate for Vibranium Upgrade"}, new String[]{"振金升级的传输速率"}))
                .defineInRange("gasRateVibranium", 64000000, 1, Integer.MAX_VALUE);
        GAS_RATE_UNOBTAINIUM = BUILDER.comment(ConfigUtil.c(
                new String[]{"Transfer rate for Unobtainium Upgrade"}, new String[]{"难得素升级的传输速率"}))
                .defineInRange("gasRateUnobtainium", 512000000, 1, Integer.MAX_VALUE);
        GAS_RATE_STELLAR = BUILDER.comment(ConfigUtil.c(
                new String[]{"Transfer rate for Stellar Upgrade"}, new String[]{"恒星合金升级的传输速率"}))
                .defineInRange("gasRateStellar", 1500000000, 1, Integer.MAX_VALUE);
        BUILDER.pop();
        // Closes Upgrades, returning the builder to the root level it started at.
        BUILDER.pop();

        // Built last so SPEC contains every value defined above.
        SPEC = BUILDER.build();
    }

    /**
     * Runs for load, reload and unload events of the mod's configs; the two guards below narrow it
     * to SPEC's own config and skip unloads.
     */
    @SubscribeEvent
    public static void onConfigLoad(final ModConfigEvent event) {
        // Unloading is skipped, so the mirrors keep whatever values were last copied.
        if (event instanceof ModConfigEvent.Unloading) return;

        // Reference comparison: only the config built from this exact SPEC instance updates the
        // mirrors, and events for any other config fall through.
        if (event.getConfig().getSpec() == SPEC) {
            enableItemCustomFreq = ENABLE_ITEM_CUSTOM_FREQ.get();
            enableFluidCustomFreq = ENABLE_FLUID_CUSTOM_FREQ.get();
            enableEnergyCustomFreq = ENABLE_ENERGY_CUSTOM_FREQ.get();
            enableGasCustomFreq = ENABLE_GAS_CUSTOM_FREQ.get();
            rememberLastTabEnabled = REMEMBER_LAST_TAB.get();

            itemMaxSleep = ITEM_MAX_SLEEP.get();
            fluidMaxSleep = FLUID_MAX_SLEEP.get();
            energyMaxSleep = ENERGY_MAX_SLEEP.get();
            gasMaxSleep = GAS_MAX_SLEEP.get();
            smartSleepToggleEnabled = SMART_SLEEP_TOGGLE.get();
            // Derived after the four limits are read so they use the new values: an itemMaxSleep
            // of 0 gives itemSleepEnabled false, and 40 gives true.
            itemSleepEnabled = itemMaxSleep > 0;
            fluidSleepEnabled = fluidMaxSleep > 0;
            energySleepEnabled = energyMaxSleep > 0;
            gasSleepEnabled = gasMaxSleep > 0;
        }
    }
}
