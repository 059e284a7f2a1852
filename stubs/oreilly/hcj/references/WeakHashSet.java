// Stand-in for oreilly.hcj.references.WeakHashSet, the weak-reference set from the example code
// of O'Reilly's "Hardcore Java" (not served by any package registry).
package oreilly.hcj.references;

import java.util.AbstractSet;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * A set whose elements are weakly held: an element no longer referenced elsewhere drops out of
 * the set once it is collected. Not thread safe.
 */
public class WeakHashSet<E> extends AbstractSet<E> {
	private final Set<E> mElements = Collections.newSetFromMap(new WeakHashMap<E, Boolean>());

	@Override
	public boolean add(E e) {
		return mElements.add(e);
	}

	@Override
	public boolean remove(Object o) {
		return mElements.remove(o);
	}

	@Override
	public boolean contains(Object o) {
		return mElements.contains(o);
	}

	@Override
	public void clear() {
		mElements.clear();
	}

	@Override
	public int size() {
		return mElements.size();
	}

	@Override
	public Iterator<E> iterator() {
		return mElements.iterator();
	}
}
