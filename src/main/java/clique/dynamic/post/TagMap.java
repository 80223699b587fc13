package clique.dynamic.post;

import java.util.HashMap;

public class TagMap extends HashMap<String, Double> {
    private static final long serialVersionUID = -6997921688967602584L;

    /**
     * Return top scoring tag (or null if map is empty).
     * 
     * @return top scoring tag
     */
    public String getTopTag() {
        // Starts below every finite weight so the first tag is always taken; among equal weights
        // the first in hash order wins.
        double topWeight = -Double.MAX_VALUE;
        String topTag = null;
        for (String tag : keySet()) {
            double w = get(tag);
            if (w > topWeight) {
                topTag = tag;
                topWeight = w;
            }
        }
        return topTag;
    }

    /**
     * Aggregate a list of tag maps. Weights for tags are summed up and
     * normalized to the number of maps.
     */
    public static TagMap aggregate(Iterable<TagMap> maps) {
        TagMap result = new TagMap();
        int count = 0;
        for (TagMap map : maps) {
            for (String tag : map.keySet()) {
                double w = map.get(tag);
                
                // Initialize or add tag to result
                if (!result.containsKey(tag)) 
                    result.put(tag, w);
                else 
                    result.put(tag, result.get(tag) + w);
            }
            // Every map counts toward the divisor, including empty ones, so a tag missing from a
            // map effectively adds 0 for that map.
            count++;
        }
        
        // Normalize by map count
        if (count > 0) {
            // Replacing the value of an existing key does not change the key set, so this update
            // is allowed while iterating.
            for (String tag : result.keySet())
                result.put(tag, result.get(tag) / count);
        }
        return result;
    }
}
