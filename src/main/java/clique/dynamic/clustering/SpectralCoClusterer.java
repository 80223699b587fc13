package clique.dynamic.clustering;

import clique.dynamic.clustering.util.ClusteringUtils;
import clique.dynamic.core.DataMatrix;

import java.util.logging.Logger;

/**
 * Performs spectral co-clustering. Decomposes the features and objects into an embedding space using the leading
 * singular vectors, then applies k-means to cluster the embedded features and objects into co-clusters.
 */
public class SpectralCoClusterer {

	protected Logger log = Logger.getLogger("clique");

	protected boolean initOrthogonal;

	protected Clustering objectClustering;

	protected Clustering featureClustering;

	/**
	 * Create new spectral coclusterer.
	 * 
	 * @param initOrthogonal
	 *          construct k-means seeds from orthogonal vectors
	 */
	public SpectralCoClusterer(boolean initOrthogonal) {
		this.initOrthogonal = initOrthogonal;
	}

	/**
	 * Perform spectral co-clustering of the rows and columns of the given data matrix into k clusters.
	 * 
	 * @param A
	 *          data matrix
	 * @param k
	 *          rank of SVD decomposition
	 * @throws ClusteringException
	 */
	public void apply(DataMatrix A, int k) throws ClusteringException {
		log.info(String.format("Applying spectral decomposition of data matrix (k=%d)...", k));

		// Decompose the bipartite set of feature and object vectors
		BipartiteDecomposition decomp = new BipartiteDecomposition();
		// Embedding rows 0..m-1 are features (matrix rows), rows m..m+n-1 are objects (columns),
		// which the copies below rely on.
		double[][] embeddings = decomp.decompose(A, k);
		log.info(String.format("Produced spectral embeddings (%d x %d)", embeddings.length, k));

		int m = A.numRows();
		int n = A.numColumns();

		// Construct orthogonal or random seed vectors for k-means
		double[][] seeds;
		if (this.initOrthogonal) {
			// Construct orthogonal seed vectors
			log.info("Initializing clustering using orthogonal seeds...");
			seeds = ClusteringUtils.selectOrthogonalSeeds(embeddings, k, true);
		} else {
			// Select random seed vectors
			log.info("Initializing clustering using random seeds...");
			seeds = ClusteringUtils.selectRandomSeeds(embeddings, k);
		}

		// Apply K-Means on the embedded vectors
		KMeans clusterer = new KMeans();
		log.info("Applying k-means to embedded vectors...");
		// Features and objects are clustered together, so index j means the same co-cluster in
		// both clusterings.
		int[] embeddedMembership = clusterer.apply(embeddings, seeds);
		log.info(String.format("K-means converged after %d iterations", clusterer.getIterationCount()));

		// Extract corresponding object from embedded clustering
		int[] objectMembership = new int[n];
		System.arraycopy(embeddedMembership, m, objectMembership, 0, n);
		this.objectClustering = new Clustering(k, A.getColumnIds(), objectMembership);

		// Extract corresponding feature from embedded clustering
		int[] featureMembership = new int[m];
		System.arraycopy(embeddedMembership, 0, featureMembership, 0, m);
		this.featureClustering = new Clustering(k, A.getRowIds(), featureMembership);
	}

	/**
	 * @return the objectClustering
	 */
	public Clustering getObjectClustering() {
		return objectClustering;
	}

	/**
	 * @return the featureClustering
	 */
	public Clustering getFeatureClustering() {
		return featureClustering;
	}
}
