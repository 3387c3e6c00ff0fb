// Stand-in of NeoForge's IEnergyStorage.
package net.neoforged.neoforge.energy;

/**
 * Lacks NeoForge's canExtract, getEnergyStored and getMaxEnergyStored.
 */
public interface IEnergyStorage {
    int receiveEnergy(int toReceive, boolean simulate);

    int extractEnergy(int toExtract, boolean simulate);

    boolean canReceive();
}
