// Stand-in of Pipez's GasFilter.
package de.maxhenkel.pipez;

import mekanism.api.chemical.Chemical;

public class GasFilter extends Filter<GasFilter, Chemical> {
    @Override
    protected GasFilter create() {
        return new GasFilter();
    }
}
