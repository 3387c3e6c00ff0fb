// Stand-in of NeoForge's FluidStack: a fluid, an amount and data components.
package net.neoforged.neoforge.fluids;

import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

public final class FluidStack {
    public static final FluidStack EMPTY = new FluidStack(Fluids.EMPTY, 0);

    private final Fluid fluid;
    private int amount;
    private DataComponentPatch components = DataComponentPatch.EMPTY;

    public FluidStack(Fluid fluid, int amount) {
        this.fluid = fluid;
        this.amount = amount;
    }

    public boolean isEmpty() {
        return fluid == Fluids.EMPTY || amount <= 0;
    }

    public Fluid getFluid() {
        return isEmpty() ? Fluids.EMPTY : fluid;
    }

    public int getAmount() {
        return isEmpty() ? 0 : amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public FluidStack copy() {
        return copyWithAmount(amount);
    }

    public FluidStack copyWithAmount(int amount) {
        if (isEmpty()) return EMPTY;
        FluidStack copy = new FluidStack(fluid, amount);
        copy.components = components;
        return copy;
    }

    /**
     * Returns nothing here, while NeoForge's set returns the component's previous value.
     */
    public <T> void set(DataComponentType<? super T> type, T value) {
        components = components.with(type, value);
    }

    public DataComponentPatch getComponentsPatch() {
        return components;
    }

    public boolean isComponentsPatchEmpty() {
        return components.isEmpty();
    }

    public static boolean isSameFluidSameComponents(FluidStack a, FluidStack b) {
        return a.getFluid() == b.getFluid() && a.components.equals(b.components);
    }
}
