// Stand-in of Pipez's DirectionalPosition: a block side.
package de.maxhenkel.pipez;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class DirectionalPosition {
    private final BlockPos pos;
    private final Direction direction;

    public DirectionalPosition(BlockPos pos, Direction direction) {
        this.pos = pos;
        this.direction = direction;
    }

    public BlockPos getPos() {
        return pos;
    }

    public Direction getDirection() {
        return direction;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DirectionalPosition other && pos.equals(other.pos) && direction == other.direction;
    }

    @Override
    public int hashCode() {
        return Objects.hash(pos, direction);
    }
}
