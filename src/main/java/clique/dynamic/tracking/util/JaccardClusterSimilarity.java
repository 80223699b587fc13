/*
 * Measures how much two clusters overlap by their member ids: the shared count divided by the size
 * of a union that gathers ids from both. similarity compares a single pair. jointSimilarity
 * handles ordered and unordered pairs the same way, but sums their counts before dividing.
 */
package clique.dynamic.tracking.util;

import clique.dynamic.clustering.Cluster;

/**
 * Implements cluster similarity as the Jaccard metric.
 */
public class JaccardClusterSimilarity extends ClusterSimilarity {

   @Override
   public double similarity(Cluster c1, Cluster c2) {
      double intersection = 0.0;
      Cluster union = new Cluster();
      
      for (String id : c1) {
         if (c2.contains(id)) intersection++;
         union.add(id);
      }
      
      for (String id : c2) {
         union.add(id); 
      }
      
      // Two empty clusters give 0.0 here rather than a division by zero.
      if (union.isEmpty()) return 0.0;
      
      return intersection / union.size();
   }

   @Override
   public double jointSimilarity(Cluster c1p1, Cluster c1p2, Cluster c2p1, Cluster c2p2) {
      double numerPart1 = 0.0;
      double denomPart1 = 0.0;
      
      // Each perspective counts only when both of its clusters are non-null; otherwise it adds
      // nothing to the numerator or the denominator.
      if (c1p1 != null && c2p1 != null) {
         Cluster union = new Cluster();
         
         for (String id : c1p1) {
            if (c2p1.contains(id)) numerPart1++;
            union.add(id);
         }
         
         for (String id : c2p1) {
            union.add(id);
         }
         
         denomPart1 = union.size();
      }
      
      double numerPart2 = 0.0;
      double denomPart2 = 0.0;
      
      if (c1p2 != null && c2p2 != null) {
         Cluster union = new Cluster();
         
         for (String id : c1p2) {
            if (c2p2.contains(id)) numerPart2++;
            union.add(id);
         }
         
         for (String id : c2p2) {
            union.add(id);
         }
         
         denomPart2 = union.size();
      }
      
      // Pooling counts weights the larger union more: ordered 2/4 and unordered 1/2 give 3/6 =
      // 0.5, while 3/4 and 0/8 give 3/12 = 0.25, not their mean.
      double numer = numerPart1 + numerPart2;
      double denom = denomPart1 + denomPart2;
      
      // Both perspectives absent or empty leaves the denominator at zero, so the result is 0.0.
      if (denom == 0.0) return 0.0;
      else return numer / denom;
   }
   
}
