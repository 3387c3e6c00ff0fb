// Stand-in of Mekanism's IChemicalHandler.
package mekanism.api.chemical;

import mekanism.api.Action;

public interface IChemicalHandler {
    int getChemicalTanks();

    ChemicalStack getChemicalInTank(int tank);

    ChemicalStack insertChemical(ChemicalStack stack, Action action);

    ChemicalStack extractChemical(ChemicalStack stack, Action action);

    ChemicalStack extractChemical(long amount, Action action);
}
