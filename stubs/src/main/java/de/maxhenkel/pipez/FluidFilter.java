// Stand-in of Pipez's FluidFilter.
package de.maxhenkel.pipez;

import net.minecraft.world.level.material.Fluid;

public class FluidFilter extends Filter<FluidFilter, Fluid> {
    @Override
    protected FluidFilter create() {
        return new FluidFilter();
    }
}
