// Stand-in of Mekanism's BasicChemicalTank: one tank of one chemical up to its capacity.
package mekanism.api.chemical;

import mekanism.api.Action;

public class BasicChemicalTank implements IChemicalHandler {
    private final long capacity;
    private ChemicalStack stored = ChemicalStack.EMPTY;

    public BasicChemicalTank(long capacity) {
        this.capacity = capacity;
    }

    public ChemicalStack getStack() {
        return stored;
    }

    @Override
    public int getChemicalTanks() {
        return 1;
    }

    @Override
    public ChemicalStack getChemicalInTank(int tank) {
        return stored;
    }

    @Override
    public ChemicalStack insertChemical(ChemicalStack stack, Action action) {
        if (stack.isEmpty() || !stored.isEmpty() && stored.getChemical() != stack.getChemical()) return stack;
        long inserted = Math.min(capacity - stored.getAmount(), stack.getAmount());
        if (action.execute() && inserted > 0) stored = new ChemicalStack(stack.getChemical(), stored.getAmount() + inserted);
        return inserted == stack.getAmount() ? ChemicalStack.EMPTY : new ChemicalStack(stack.getChemical(), stack.getAmount() - inserted);
    }

    @Override
    public ChemicalStack extractChemical(ChemicalStack stack, Action action) {
        return stack.getChemical() == stored.getChemical() ? extractChemical(stack.getAmount(), action) : ChemicalStack.EMPTY;
    }

    @Override
    public ChemicalStack extractChemical(long amount, Action action) {
        long extracted = Math.min(stored.getAmount(), amount);
        ChemicalStack result = new ChemicalStack(stored.getChemical(), extracted);
        if (action.execute() && extracted > 0) stored = new ChemicalStack(stored.getChemical(), stored.getAmount() - extracted);
        return result;
    }
}
