/*
 * Predicate that Warehouse.sortOut asks about each queued PackData.
 */
package com.lx.pio;

public interface Sortor {
	public boolean isSorted(PackData packData);
}
