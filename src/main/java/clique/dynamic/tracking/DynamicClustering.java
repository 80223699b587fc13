package clique.dynamic.tracking;

import clique.dynamic.clustering.Clustering;

import java.util.ArrayList;

/**
 * Describes a dynamic clustering (clustering on dynamic clusters).
 */
public class DynamicClustering extends ArrayList<DynamicCluster>
{
	private static final long serialVersionUID = -767792847855646255L;

	/**
	 * Build front clustering on last time step for this clustering.
	 */
	public Clustering buildFrontClustering() {
		Clustering clustering = new Clustering();
		for (DynamicCluster dc : this) {
			if (dc.size() > 0) {
				// A clone is added so later edits to the front clustering leave the timeline's
				// stored cluster intact.
				clustering.add(dc.getFront().clone());
			}
		}
		return clustering;
	}
}
