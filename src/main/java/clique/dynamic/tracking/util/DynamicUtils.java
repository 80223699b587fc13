package clique.dynamic.tracking.util;

import clique.dynamic.clustering.Cluster;
import clique.dynamic.post.TagMap;
import clique.dynamic.tracking.DynamicCluster;
import clique.dynamic.tracking.DynamicClustering;
import clique.dynamic.tracking.NumericTimeline;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.StringTokenizer;

/** 
 * Some utility functions useful in the context of dynamic clusters and clustering.
 */
public class DynamicUtils {

   /**
    * Dumps a dynamic clustering to a Writer.
    * @param writer The Writer to write the dump to.
    * @param dynamicClustering The clustering to write out.
    * @throws IOException May be thrown during writes.
    */
   public static void writeDynamicClustering(Writer writer, DynamicClustering dynamicClustering) throws IOException {
      // The caller owns the writer and must close it. PrintWriter records write errors in
      // checkError(), which flushes and is turned into an IOException here.
      PrintWriter out = new PrintWriter(writer);

      for (DynamicCluster dynamicCluster : dynamicClustering) {
         // Empty dynamic clusters are left out of the dump.
         if (dynamicCluster.isEmpty()) continue;            
         out.println(dynamicCluster.toString());
      }
      if (out.checkError()) throw new IOException("Failed to write dynamic clustering");
   }
   
   /**
    * Writes a list of numeric timelines to a Writer.
    * @param writer The writer to write out the timelines.
    * @param timelines The timelines to write out.
    */
   public static void writeNumericTimelines(Writer writer, List<NumericTimeline> timelines) {
      PrintWriter out = new PrintWriter(writer);
      
      for (NumericTimeline timeline : timelines) {
         // Empty timelines are skipped. readNumericTimelines also drops them, so the round trip
         // keeps the same set.
         if (timeline.isEmpty()) continue;
         out.println(timeline.toString());
      }
   }
   
   /**
    * Reads a set of timelines from a file.
    * @param reader The reader to read from.
    * @return A list of numeric timelines.
    * @throws IOException If reading fails or is invalid.
    */
   public static ArrayList<NumericTimeline> readNumericTimelines(FileReader reader) throws IOException {
      ArrayList<NumericTimeline> timelines = new ArrayList<NumericTimeline>();
      
      BufferedReader br = new BufferedReader(reader);
      String line;
      int lineNumber = 0;
      
      while ((line = br.readLine()) != null) {
         lineNumber++;
         line = line.trim();
         if (line.length() == 0) continue;
         // The line format is "name:step=index,step=index". Example: "A:3=1,4=2" gives timeline A
         // with step 3 mapped to 1 and step 4 mapped to 2. The split is at the first colon only.
         String[] parts = line.split(":", 2);
         if (parts.length != 2) throw new IOException("No timeline definition found on line " + lineNumber);
         NumericTimeline timeline = new NumericTimeline(parts[0].trim());
         
         StringTokenizer tok = new StringTokenizer(parts[1].trim(), ",");
         
         while (tok.hasMoreTokens()) {
            String s = tok.nextToken().trim();
            // A token without '=' makes sParts[1] throw. That error, like a non-numeric value, is
            // reported as an IOException for this line. Text after a second '=' is ignored.
            String[] sParts = s.split("=");
            try {
               int step = Integer.parseInt(sParts[0]);
               int clusterIndex = Integer.parseInt(sParts[1]);
               timeline.add(step, clusterIndex);
            }
            catch (Exception e) {
               // Only the message of the cause is kept, not the exception itself.
               throw new IOException(String.format("Failed to parse line %d - %s", lineNumber, e.getMessage()));
            }
         }
         
         // A line with a name but no entries yields no timeline.
         if (!timeline.isEmpty()) timelines.add(timeline);
      }
      
      return timelines;
   }
   
   
   /**
    * Writes a TagMap to a Writer.
    * @param writer The writer to write out the tag-map.
    * @param tagMap The tag-map to write to the writer.
    * @throws IOException If writing fails.
    */
   public static void writeTagMap(Writer writer, TagMap tagMap) throws IOException {
      PrintWriter out = new PrintWriter(writer);
      
      ArrayList<String> tags = new ArrayList<String>(tagMap.keySet());
      // Tags are sorted so the output order is stable across runs.
      Collections.sort(tags);
      
      for (String tag : tags) {
         // Weights are written with three decimals, so writing and then reading loses precision. A
         // tag containing a tab would not read back as written.
         out.printf("%s\t%.3f\n", tag, tagMap.get(tag));
      }
      if (out.checkError()) throw new IOException("Failed to write tag map");
   }
   
   /**
    * Reads a new tags map from a reader.
    * @param reader The reader to read from.
    * @return The tag-map generated from the reader input.
    * @throws IOException If reading fails or is invalid.
    */
   public static TagMap readTagMap(Reader reader) throws IOException {
      TagMap map = new TagMap();
      
      BufferedReader br = new BufferedReader(reader);
      String line;
      int lineNumber = 0;
      
      while ((line = br.readLine()) != null) {
         lineNumber++;
         line = line.trim();
         if (line.length() == 0) continue;
         // The line splits at the first tab. The tag is trimmed before use, and parseDouble
         // ignores surrounding whitespace itself.
         String[] parts = line.split("\t", 2);
         if (parts.length != 2) throw new IOException("No tag-weight pair found on line " + lineNumber);
         
         try {
            double w = Double.parseDouble(parts[1]);
            map.put(parts[0].trim(), w);
         }
         catch (Exception e) {
            throw new IOException("Invalid weight value found on line " + lineNumber);
         }
      }
      
      return map;
   }

   
   /**
    * Drops the smallest clusters from a dynamic clustering.
    * @param dynamicClustering The clustering to filter.
    * @param dynamicFilterCount The minimum size of clusters retained
    * @return The number of clusters that were dropped.
    */
   public static int filterDynamicClusters(DynamicClustering dynamicClustering, int dynamicFilterCount) {
      if (dynamicClustering == null) return 0;
      
      // Removals are collected first, because removing during the for-each over the clustering
      // would break the iteration.
      HashSet<DynamicCluster> removals = new HashSet<DynamicCluster>();
      
      for (DynamicCluster dynamicCluster : dynamicClustering) {
         if (dynamicCluster.size() < dynamicFilterCount) removals.add(dynamicCluster);
      }
      
      for (DynamicCluster dynamicCluster : removals) {
         dynamicClustering.remove(dynamicCluster);
      }
      
      return removals.size();
   }

   /**
    * Returns the agreement for the members of dynamic cluster through its life.
    * Agreement is measured by mean Jaccard measure between members through life.
    * @param dynamicCluster The dynamic cluster to measure.
    * @param totalSteps The total number of time-steps contributing to the clustering.
    * @return The mean agreement for the dynamic cluster.
    */
   public static double meanAgreement(DynamicCluster dynamicCluster, int totalSteps) {
      // With fewer than two observed steps there is no pair to compare. With fewer than two total
      // steps the divisor would be zero.
      if (dynamicCluster == null || dynamicCluster.size() < 2 || totalSteps < 2) return 0.0;
      
      JaccardClusterSimilarity measure = new JaccardClusterSimilarity();
      
      Cluster lastCluster = null;
      double agreement = 0.0;
      
      for (int step : dynamicCluster) {
         Cluster nextCluster = dynamicCluster.get(step);
         if (lastCluster != null) {
            // Each observation is compared only with the one before it in the cluster's iteration
            // order.
            agreement += measure.similarity(lastCluster, nextCluster);
         }
         lastCluster = nextCluster;
      }
      
      // The sum is divided by totalSteps-1, not by the number of pairs, so steps without an
      // observation count as zero agreement. Example: 3 observations over 5 steps with two pairs
      // of 0.5 gives 1.0/4 = 0.25.
      return agreement / (totalSteps - 1);
   }
   
   /**
    * Returns the mean agreement for all clusters in a dynamic clustering.
    * Agreement is measured by mean Jaccard measure between members through time.
    * @param dynamicClustering The dynamic clustering to measure.
    * @param totalSteps The number of time steps represented in the dynamic clustering.
    * @return The mean agreement for the clusters, in order of the clustering.
    */
   public static double[] meanAgreement(DynamicClustering dynamicClustering, int totalSteps) {
      double S[] = new double[dynamicClustering.size()];
      
      for (int dynamicIndex = 0; dynamicIndex < S.length; dynamicIndex++) {
         S[dynamicIndex] = meanAgreement(dynamicClustering.get(dynamicIndex), totalSteps);
      }
      
      return S;
   }

   
   /**
    * Reorders a dyamic clustering according to a given score list, highest score first.
    * @param dynamicClustering The clustering to reorder
    * @param score The score of each cluster in the clustering.
    */
   public static void reorder(DynamicClustering dynamicClustering, final double[] score) {
      // score[i] must belong to dynamicClustering.get(i) in the current order. A cluster without a
      // score would fail when its null value is unboxed during sorting.
      final HashMap<DynamicCluster, Double> scoreMap = new HashMap<DynamicCluster, Double>();
      
      for (int i = 0; i < score.length; i++) {
         scoreMap.put(dynamicClustering.get(i), score[i]);
      }
      
      Collections.sort(dynamicClustering, new Comparator<DynamicCluster>() {

         @Override
         public int compare(DynamicCluster o1, DynamicCluster o2) {
            // Comparing o2 to o1 puts the highest score first. Collections.sort is stable, so
            // equal scores keep their previous order.
            return Double.compare(scoreMap.get(o2), scoreMap.get(o1));
         }
      });
   }
}
