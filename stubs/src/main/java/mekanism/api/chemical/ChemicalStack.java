// Stand-in of Mekanism's ChemicalStack: a chemical and an amount.
package mekanism.api.chemical;

/**
 * This stack is immutable here; Mekanism's ChemicalStack lets its amount change in place.
 */
public final class ChemicalStack {
    public static final ChemicalStack EMPTY = new ChemicalStack(Chemical.EMPTY, 0);

    private final Chemical chemical;
    private final long amount;

    public ChemicalStack(Chemical chemical, long amount) {
        this.chemical = chemical;
        this.amount = amount;
    }

    public boolean isEmpty() {
        return chemical == Chemical.EMPTY || amount <= 0;
    }

    public Chemical getChemical() {
        return isEmpty() ? Chemical.EMPTY : chemical;
    }

    public long getAmount() {
        return isEmpty() ? 0 : amount;
    }
}
