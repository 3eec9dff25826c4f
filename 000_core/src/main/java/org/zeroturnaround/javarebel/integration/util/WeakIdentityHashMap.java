package org.zeroturnaround.javarebel.integration.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A map whose keys are held weakly and told apart by identity (==), not equals: an entry goes
 * once its key is collected. Not synchronized.
 */
public class WeakIdentityHashMap<K, V> extends AbstractMap<K, V> {

  private final Map<Key<K>, V> map = new HashMap<Key<K>, V>();
  private final ReferenceQueue<K> queue = new ReferenceQueue<K>();

  private static class Key<K> extends WeakReference<K> {
    private final int hash;

    Key(K key, ReferenceQueue<K> queue) {
      super(key, queue);
      hash = System.identityHashCode(key);
    }

    public int hashCode() {
      return hash;
    }

    public boolean equals(Object o) {
      if (this == o)
        return true;
      if (!(o instanceof Key))
        return false;
      Object k = get();
      return k != null && k == ((Key<?>) o).get();
    }
  }

  @SuppressWarnings("unchecked")
  private void expunge() {
    for (Object k; (k = queue.poll()) != null;)
      map.remove((Key<K>) k);
  }

  @SuppressWarnings("unchecked")
  private Key<K> lookup(Object key) {
    return new Key<K>((K) key, null);
  }

  public V get(Object key) {
    expunge();
    return map.get(lookup(key));
  }

  public V put(K key, V value) {
    expunge();
    return map.put(new Key<K>(key, queue), value);
  }

  public V remove(Object key) {
    expunge();
    return map.remove(lookup(key));
  }

  public boolean containsKey(Object key) {
    expunge();
    return map.containsKey(lookup(key));
  }

  public int size() {
    expunge();
    return map.size();
  }

  public void clear() {
    map.clear();
    expunge();
  }

  public Set<Map.Entry<K, V>> entrySet() {
    expunge();
    return new AbstractSet<Map.Entry<K, V>>() {
      public Iterator<Map.Entry<K, V>> iterator() {
        final List<Map.Entry<K, V>> live = new ArrayList<Map.Entry<K, V>>();
        for (Map.Entry<Key<K>, V> e : map.entrySet()) {
          final K k = e.getKey().get();
          if (k != null)
            live.add(new SimpleEntry<K, V>(k, e.getValue()) {
              public V setValue(V value) {
                super.setValue(value);
                return WeakIdentityHashMap.this.put(k, value);
              }
            });
        }
        final Iterator<Map.Entry<K, V>> it = live.iterator();
        return new Iterator<Map.Entry<K, V>>() {
          private Map.Entry<K, V> last;

          public boolean hasNext() {
            return it.hasNext();
          }

          public Map.Entry<K, V> next() {
            return last = it.next();
          }

          public void remove() {
            WeakIdentityHashMap.this.remove(last.getKey());
          }
        };
      }

      public int size() {
        return WeakIdentityHashMap.this.size();
      }
    };
  }
}
