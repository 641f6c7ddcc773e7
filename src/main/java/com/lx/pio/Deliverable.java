/*
 * Callback that is handed one PackData to deliver.
 */
package com.lx.pio;

public interface Deliverable {
	public void deliver(PackData packData);
}
