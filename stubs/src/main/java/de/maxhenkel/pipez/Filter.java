// Stand-in of Pipez's Filter: a tag, optional metadata (exact or fuzzy), invert flag and optional destination.
package de.maxhenkel.pipez;

import de.maxhenkel.pipez.corelib.tag.Tag;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;

public abstract class Filter<F extends Filter<F, T>, T> {
    @Nullable
    protected Tag<T> tag;
    @Nullable
    protected CompoundTag metadata;
    protected boolean exactMetadata;
    protected boolean invert;
    @Nullable
    protected DirectionalPosition destination;

    protected abstract F create();

    @Nullable
    public Tag<T> getTag() {
        return tag;
    }

    public void setTag(@Nullable Tag<T> tag) {
        this.tag = tag;
    }

    @Nullable
    public CompoundTag getMetadata() {
        return metadata;
    }

    public void setMetadata(@Nullable CompoundTag metadata) {
        this.metadata = metadata;
    }

    public boolean isExactMetadata() {
        return exactMetadata;
    }

    public void setExactMetadata(boolean exactMetadata) {
        this.exactMetadata = exactMetadata;
    }

    public boolean isInvert() {
        return invert;
    }

    public void setInvert(boolean invert) {
        this.invert = invert;
    }

    @Nullable
    public DirectionalPosition getDestination() {
        return destination;
    }

    public void setDestination(@Nullable DirectionalPosition destination) {
        this.destination = destination;
    }

    public F copy() {
        F filter = create();
        filter.tag = tag;
        filter.metadata = metadata == null ? null : metadata.copy();
        filter.exactMetadata = exactMetadata;
        filter.invert = invert;
        filter.destination = destination;
        return filter;
    }
}
