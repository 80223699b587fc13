package clique.dynamic.tracking.util;

import clique.dynamic.clustering.Cluster;
import clique.dynamic.clustering.Clustering;

import no.uib.cipr.matrix.DenseMatrix;
import no.uib.cipr.matrix.Matrix;

/**
 * Abstract superclass for concrete cluster similarity measures.
 * To find time-series of dynamic clusters, we need to determine the similarity
 * of clusters in different time-steps. For this purpose, we provide abstract
 * superclass, which offers both methods to calculate the similarity score
 * between two clusters, and to create a similarity matrix from two clusterings
 * of different time-step.
 */
abstract class ClusterSimilarity {

   /**
    * Calculates and returns the similarity score of two clusters.
    * @param c1 The first cluster.
    * @param c2 The second cluster.
    * @return The similarity of c1 and c2 (0 means independent).
    */
   public abstract double similarity(Cluster c1, Cluster c2);
   
   /**
    * Calculates the joint similarity between a pair of clusterings defined in two time-steps.
    * The joint similarity can be calculated for either ordered or unordered persons in
    * the clusters of the two time-steps.
    * @param c1p1 Cluster from clustering at time-step1 with ordered persons (null to use c1p2).
    * @param c1p2 Cluster from clustering at time-step1 with unordered persons (null to use c1p1).
    * @param c2p1 Cluster from clustering at time-step2 with ordered persons (null to use c2p2).
    * @param c2p2 Cluster from clustering at time-step2 with unordered persons (null to use c2p1).
    * @return Similarity measure of ordered or unordered representations. 
    */
   public abstract double jointSimilarity(Cluster c1p1, Cluster c1p2, Cluster c2p1, Cluster c2p2);
   
   /**
    * Creates a similarity matrix from two clustering.
    * @param c1 The clustering in time-step 1.
    * @param c2 The clustering in time-step 2.
    * @return A similarity matrix of size c1*c2.
    */
   public Matrix similarityMatrix(Clustering c1, Clustering c2) {
      // Row i holds clusters of c1 and column j holds clusters of c2, in their index order. An
      // empty clustering gives a matrix with zero rows or columns.
      Matrix S = new DenseMatrix(c1.size(), c2.size());
      
      for (int row = 0; row < c1.size(); row++) {
         for (int col = 0; col < c2.size(); col++) {
            S.set(row, col, similarity(c1.get(row), c2.get(col)));
         }
      }
      
      return S;
   }
   
   
   /**
    * Creates a joint similarity matrix for two clustering.
    * For this matrix we assume that we have a unordered clustering, and its
    * ordered counterpart for each of the two time-steps. For all arguments we can
    * use either, or both, ordered and unordered perspective. Each element is the
    * joint similarity of the corresponding clusters.
    * @param c1p1 The clustering in time-step 1 with ordered cliques (null to use unordered interpretation).
    * @param c1p2 The clustering in time-step 1 with unordered (purged) cliques.
    * @param c2p1 The clustering in time-step 2 with ordered cliques (null to use unordered interpretation).
    * @param c2p2 The clustering in time-step 2 with unordered (purged) cliques.
    * @return A similarity matrix of size c1*c2.
    */
   public DenseMatrix jointSimilarityMatrix(Clustering c1p1, Clustering c1p2, Clustering c2p1, Clustering c2p2) {
      // A clustering that is null or empty counts as absent. Its perspective then reaches
      // jointSimilarity as null for every cell.
      boolean useCx1 = c1p1 != null && !c1p1.isEmpty();
      boolean useCy1 = c1p2 != null && !c1p2.isEmpty();
      boolean useCx2 = c2p1 != null && !c2p1.isEmpty();
      boolean useCy2 = c2p2 != null && !c2p2.isEmpty();
      
      int rows = 0;
      int cols = 0;
      
      // The ordered clustering sets the size when present, otherwise the unordered one. Both
      // clusterings of a time-step must have the same size and index alignment, because row and
      // col index both of them. If both are absent, the size is 0 and the matrix is empty.
      if (useCx1) rows = c1p1.size();
      else if (useCy1) rows = c1p2.size();
      
      if (useCx2) cols = c2p1.size();
      else if (useCy2) cols = c2p2.size();
      
      DenseMatrix S = new DenseMatrix(rows, cols);
      
      for (int row = 0; row < rows; row++) {
         // Row clusters are fetched once per row, outside the column loop.
         Cluster x1 = useCx1 ? c1p1.get(row) : null;
         Cluster y1 = useCy1 ? c1p2.get(row) : null;
         
         for (int col = 0; col < cols; col++) {
            Cluster x2 = useCx2 ? c2p1.get(col) : null;
            Cluster y2 = useCy2 ? c2p2.get(col) : null;

            S.set(row, col, jointSimilarity(x1, y1, x2, y2));
         }
      }
      
      return S;      
   }
}
