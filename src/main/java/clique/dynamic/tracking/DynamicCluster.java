/*
 * A named timeline of clusters keyed by integer step, printed as the name, a colon, then
 * comma-separated step=cluster-name pairs.
 */
package clique.dynamic.tracking;

import clique.dynamic.clustering.Cluster;

/**
 * Dynamic cluster (timeline of clusters).
 */
public class DynamicCluster extends Timeline<Cluster> {
	public DynamicCluster(String name) {
		super(name);
	}

	public DynamicCluster(String name, DynamicCluster existing)
	{
		super(name, existing);
	}

	@Override
	public String toString() {
		String s = "";
		for (int step : map.keySet()) {
			// The comma is added only before the second and later pairs, so an empty timeline
			// prints as the name and colon alone.
			if (!s.isEmpty()) {
				s += ",";
			}
			s += String.format("%d=%s", step, get(step).getName());
		}
		return name + ":" + s;
	}
}
