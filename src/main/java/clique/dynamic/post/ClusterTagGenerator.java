package clique.dynamic.post;

import clique.dynamic.clustering.Cluster;
import clique.dynamic.clustering.Clustering;
import clique.dynamic.core.DataMatrix;
import clique.util.ArrayUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashSet;
import java.util.logging.Logger;

import no.uib.cipr.matrix.MatrixEntry;

public class ClusterTagGenerator {
    protected static Logger       log               = Logger.getLogger("clique");

    /** Resource name of stop words list */
    private final static String   DEFAULT_STOP_RESOURCE = "clique/dynamic/post/stopwords.txt";

    /** Global stop list, loaded once by the first instance and reused by all later ones */
    private static HashSet<String>   stopList;

    /** Maximum number of labels to extract */
    protected int                 maxTagCount;

    public ClusterTagGenerator(int maxLabelCount) {
        this.maxTagCount = maxLabelCount;

        // Load global stop list
        if (stopList == null) {
            try {
                URL url = ClusterTagGenerator.class.getClassLoader().getResource(DEFAULT_STOP_RESOURCE);
                BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));
                stopList = new HashSet<String>();
                String line;
                while ((line = reader.readLine()) != null) {
                    String token = line.trim();
                    if (token.length() > 0)
                        stopList.add(token);
                }
                reader.close();
                log.fine(String.format("Loaded %d stopwords from %s", stopList.size(), url));
            } catch (Exception e) {
                // On failure stopList may remain null, tags are then selected without it, and the
                // next constructor call tries again.
                log.severe("Failed to load stop list: " + e.getMessage());
            }
        }
    }

    public ClusterTagGenerator() {
        this(Integer.MAX_VALUE);
    }

    public TagMap selectTags(DataMatrix A, Cluster objectCluster, Cluster featureCluster) {
        TagMap map = new TagMap();

        // Empty clusters give an empty map and also avoid dividing by zero when docWeight is
        // formed.
        if (objectCluster.isEmpty() || featureCluster.isEmpty()) return map;

        // Number of features in input matrix
        int featureCount = A.numRows();

        // Compute indices of objects and features that are in the cluster
        HashSet<Integer> objectIndices = new HashSet<Integer>();
        for (String id : objectCluster)
            objectIndices.add(A.indexOfColumn(id));

        HashSet<Integer> featureIndices = new HashSet<Integer>();
        for (String id : featureCluster)
            if (stopList == null || !stopList.contains(id))
                featureIndices.add(A.indexOfRow(id));

        // Score all features based on average occurrence in all objects.
        // This loop efficiently iterates over the non-zero elements in the
        // sparse input matrix.
        double[] weights = new double[featureCount];
        // Weight is the mean over the cluster objects, scaled by the feature count. Example with 4
        // rows, 2 objects and entry 3: 4*0.5*3 = 6.
        double docWeight = 1. / objectCluster.size();
        // Only the non-zero entries of the sparse matrix are visited, so cost grows with the
        // nonzeros, not rows times columns.
        for (MatrixEntry e : A) {
            // Retrieve object and feature indices for the current entry.
            int objectIndex = e.column();
            int featureIndex = e.row();

            // Skip elements which are outside the current object/feature range
            if (!objectIndices.contains(objectIndex) ||
                    !featureIndices.contains(featureIndex))
                continue;

            // Accumulate normalized average
            weights[featureIndex] += featureCount * docWeight * e.get();
        }

        // Sort features by weights (descending order) and return indices
        int[] ordering = ArrayUtils.sortIndices(weights, true);

        // Build map with top words and return
        int actualMaxLabelCount = Math.min(featureCount, maxTagCount);
        // Results are limited to maxTagCount; the default constructor sets no limit.
        for (int i = 0; i < actualMaxLabelCount; i++) {
            int featureIndex = ordering[i];

            // Stop when 0 count is reeached
            if (weights[featureIndex] <= 0) break;

            map.put(A.getRowId(featureIndex), weights[featureIndex]);
        }
        return map;
    }

    public TagMap[] selectTags(DataMatrix A, Clustering objectClustering, Clustering featureClustering) {
        int k = objectClustering.size();
        TagMap[] maps = new TagMap[k];
        // Clusters are paired by position; featureClustering must have at least k clusters.
        for (int clusterIndex = 0; clusterIndex < k; clusterIndex++) {
            maps[clusterIndex] = selectTags(A, objectClustering.get(clusterIndex), featureClustering.get(clusterIndex));
        }
        return maps;
    }
}
