// Stand-in of Pipez's per-type upgrade data (item, fluid, gas, energy): filter mode, distribution and filters.
package de.maxhenkel.pipez.datacomponents;

import de.maxhenkel.pipez.Filter;
import de.maxhenkel.pipez.blocks.tileentity.UpgradeTileEntity;

import java.util.List;

public record PipeTypeData<T>(UpgradeTileEntity.FilterMode filterMode, UpgradeTileEntity.Distribution distribution, List<Filter<?, T>> filters) {
}
