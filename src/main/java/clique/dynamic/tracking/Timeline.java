package clique.dynamic.tracking;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

/**
 * A timeline represents the historical state of a cluster.
 * This is the general implementation of the Timeline concept. Note that the
 * generic type specifies what belongs to the states.
 * <p>
 * In particular, a timeline represents a time series that is indexed and
 * returned according to the time-step of the index.
 *
 * @param <T> The type of the states to be stored.
 */
public class Timeline<T> implements Iterable<Integer> {
   protected String name;
   protected HashMap<Integer, T> map;
   
   public Timeline(String name) {
      this.map = new HashMap<Integer, T>();
      this.name = name;
   }
   
   public Timeline(String name, Timeline<T> existing) {
      this(name);
      // Copies the entries in time-step order; the states themselves are shared.
      for (int step : existing) {
         add(step, existing.get(step));
      }
   }
   
   public String getName() {
      return name;
   }
   
   public int firstObserved() {
      if (isEmpty()) return -1;
      ArrayList<Integer> list = new ArrayList<Integer>(map.keySet());
      Collections.sort(list);
      return list.get(0);
   }
   
   public int lastObserved() {
      if (isEmpty()) return -1;
      ArrayList<Integer> list = new ArrayList<Integer>(map.keySet());
      Collections.sort(list);
      return list.get(list.size() - 1);
   }
   
   public int size() {
      return map.size();
   }
   
   public boolean isObserved(int step) {
      return map.containsKey(step);
   }
   
   public boolean isDead(int step, int deathAge) {
      if (map.isEmpty()) return false;
      // A timeline is dead once the gap after its last observation reaches deathAge. Example: last
      // observed at 5, step 8, deathAge 2 gives 8-5-1=2, so it is dead. An empty timeline is never
      // dead.
      return step - lastObserved() - 1 >= deathAge;
   }

   public boolean isEmpty() {
      return map.isEmpty();
   }
   
   public T get(int step) {
      // Returns null for an unobserved step. A stored null state also comes back as null, so the
      // two cases cannot be told apart here.
      if (!map.containsKey(step)) return null;
      return map.get(step);
   }
   
   public void add(int step, T cluster) {
      map.put(step, cluster);
   }
   
   public T getFront() {
      if (map.isEmpty()) return null;
      return map.get(lastObserved());
   }
   
   /**
    * Iterates over a sorted copy of the keys, so steps come out in ascending order. Adding steps
    * during iteration does not affect this pass.
    */
   @Override
   public Iterator<Integer> iterator() {
      ArrayList<Integer> list = new ArrayList<Integer>(map.keySet());
      Collections.sort(list);
      return list.iterator();
   }
   
   @Override
   public String toString() {
      String s = "";
      // Entries are written in HashMap order, not step order.
      for (int step : map.keySet()) {
         if (!s.isEmpty()) s += ",";
         s += String.format("%d=%s", step, get(step));
      }
      
      return name + ":" + s;
   }
}
