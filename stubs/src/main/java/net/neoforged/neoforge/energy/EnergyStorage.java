// Stand-in of NeoForge's EnergyStorage: a buffer of energy up to its capacity.
package net.neoforged.neoforge.energy;

/**
 * Has no per-transfer receive or extract limits, and lacks NeoForge's canExtract and
 * getMaxEnergyStored.
 */
public class EnergyStorage implements IEnergyStorage {
    private final int capacity;
    private int energy;

    public EnergyStorage(int capacity) {
        this.capacity = capacity;
    }

    @Override
    public int receiveEnergy(int toReceive, boolean simulate) {
        int received = Math.max(0, Math.min(capacity - energy, toReceive));
        if (!simulate) energy += received;
        return received;
    }

    @Override
    public int extractEnergy(int toExtract, boolean simulate) {
        int extracted = Math.max(0, Math.min(energy, toExtract));
        if (!simulate) energy -= extracted;
        return extracted;
    }

    @Override
    public boolean canReceive() {
        return capacity > 0;
    }

    public int getEnergyStored() {
        return energy;
    }
}
