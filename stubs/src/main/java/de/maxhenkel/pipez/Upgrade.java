// Stand-in of Pipez's Upgrade tiers.
package de.maxhenkel.pipez;

public enum Upgrade {
    BASIC, IMPROVED, ADVANCED, ULTIMATE, INFINITY
}
