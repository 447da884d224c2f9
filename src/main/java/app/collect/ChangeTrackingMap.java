package app.collect;

import java.util.HashMap;
import java.util.Map;

/**
 * A map implementation that tracks whether entries have changed.
 * <p>
 * This map extends {@link HashMap} to provide change detection capabilities:
 * <ul>
 *   <li>Detects when a new value differs from the existing value</li>
 *   <li>Reports re-inserts of identical values (returns false)</li>
 * </ul>
 *
 * @param <K> the type of keys in this map
 * @param <V> the type of values in this map
 */
public class ChangeTrackingMap<K, V> extends HashMap<K, V> {

   /**
    * Creates a new empty tracking map.
    */
   public ChangeTrackingMap() {
   }

   /**
    * Creates a new tracking map containing the same mappings as the specified map.
    *
    * @param map the map whose mappings are to be placed in this map
    */
   public ChangeTrackingMap(final Map<? extends K, ? extends V> map) {
      super(map);
   }

   /**
    * Puts a value and returns whether the value has changed from its previous state.
    * <p>
    * This method inserts the new value and compares it with the previous value:
    * <ul>
    *   <li>Returns <code>false</code> if re-inserting an identical value</li>
    *   <li>Returns <code>true</code> if inserting a different value for an existing key</li>
    *   <li>Returns <code>true</code> if adding a non-null value for a new key</li>
    * </ul>
    *
    * <h3>Example:</h3>
    * <pre>
    * Map&lt;String, String&gt; map = new ChangeTrackingMap&lt;&gt;();
    * map.putIfChanged("key", "value1");  // Returns true (new key)
    * map.putIfChanged("key", "value1");  // Returns false (same value)
    * map.putIfChanged("key", "value2");  // Returns true (value changed)
    * </pre>
    *
    * @param key   key with which the specified value is to be associated
    * @param value value to be associated with the specified key
    * @return <code>true</code> if the value has changed from its previous state,
    * <code>false</code> if the value is identical to what was already stored
    */
   public boolean putIfChanged(final K key, final V value) {
      // put returns null both for an absent key and for a stored null, so replacing a null with a
      // value counts as a change.
      final V before = super.put(key, value);

      // Return true if:
      // 1. No previous value and new value is not null (new key)
      // 2. Previous value exists and differs from new value (value changed)
      // Return false if:
      // 1. Previous and new values are both null (re-inserting null)
      // 2. Previous value equals new value (re-inserting same value)
      return ((before != null) ? !before.equals(value) : (value != null));
   }

   /**
    * Removes a key from the map if it exists.
    *
    * @param key key whose mapping is to be removed from the map
    * @return <code>true</code> if a non-null value was removed,
    * <code>false</code> otherwise
    */
   public boolean removeIfPresent(final K key) {
      V before = super.remove(key);

      // A key mapped to null is removed but reported as false.
      return (before != null);
   }
}
