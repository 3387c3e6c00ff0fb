/*
 * Picks English or Chinese config comment lines, decided once from the JVM default locale at class
 * load.
 */
package com.cysaza.pipez_optimizer.config;

import java.util.Locale;

public class ConfigUtil {
    private static final boolean IS_ZH = Locale.getDefault().getLanguage().toLowerCase(Locale.ROOT).contains("zh");

    public static String[] c(String[] eng, String[] zh) {
        return IS_ZH ? zh : eng;
    }
}
