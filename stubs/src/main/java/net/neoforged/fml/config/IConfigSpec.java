// Stand-in of NeoForge's IConfigSpec: what the config tracker needs to load a file into a spec.
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.CommentedConfig;

public interface IConfigSpec {
    /** Puts defaults (and comments) in place of missing or invalid values; true if anything changed. */
    boolean correct(CommentedConfig config);

    /** Takes the values of an already corrected config. */
    void acceptConfig(CommentedConfig config);
}
