// Stand-in of Mekanism's Chemical.
package mekanism.api.chemical;

public class Chemical {
    public static final Chemical EMPTY = new Chemical();
    public static final Chemical HYDROGEN = new Chemical();
}
