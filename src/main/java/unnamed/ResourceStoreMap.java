/*
 * Presents the static ObjectRegistry store through the Map interface; instances keep no state, so
 * every instance reads and writes the same shared entries.
 */
package unnamed;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;

public class ResourceStoreMap implements Map {
   public Object put(Object key, Object value) {
      // Only Transfer values are stored; any other value is dropped and null is returned, as if
      // the key had no prior entry.
      if (value instanceof Transfer) {
         Object previous = ObjectRegistry.lookup(key);
         ObjectRegistry.register(key, (Transfer)value);
         return previous;
      } else {
         return null;
      }
   }

   public Object get(Object key) {
      return ObjectRegistry.lookup(key);
   }

   public Object remove(Object key) {
      return ObjectRegistry.unregister(key);
   }

   public boolean containsKey(Object key) {
      return ObjectRegistry.lookup(key) != null;
   }

   public boolean containsValue(Object value) {
      // Compares by identity (!=), not equals, against each registry value.
      Enumeration e = ObjectRegistry.registry.elements();

      Object val;
      do {
         if (!e.hasMoreElements()) {
            return false;
         }

         val = e.nextElement();
      } while(value != val);

      return true;
   }

   public Set entrySet() {
      return null;
   }

   public Set keySet() {
      return null;
   }

   @Override
   public boolean equals(Object o) {
      return o == this;
   }

   public Enumeration elements() {
      return ObjectRegistry.registry.elements();
   }

   public boolean isEmpty() {
      return ObjectRegistry.registry.isEmpty();
   }

   public void putAll(Map t) {
   }

   public Collection values() {
      return null;
   }

   public int size() {
      return ObjectRegistry.registry.size();
   }

   public void clear() {
      ObjectRegistry.clear();
   }
}
