// Stand-in of corelib's Tag (relocated into Pipez): a set of items, fluids or chemicals a filter matches.
package de.maxhenkel.pipez.corelib.tag;

@FunctionalInterface
public interface Tag<T> {
    boolean contains(T element);
}
