/*
 * Stores a set of arbitrary objects in two parallel arrays: hash codes sorted ascending, with
 * values at the same positions. Lookups binary-search the hash array with Checks.binarySearchInt,
 * then scan the run of equal hashes with equals. add and removeAt shift entries with
 * System.arraycopy and grow or shrink the arrays. Arrays of length 4 and 8 are recycled through
 * static pools shared by every instance and guarded by the class lock, while instance state has no
 * locking. Iteration goes through a lazily built CollectionMapHelper view.
 */
package support.collections;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import util.Checks;

public final class ArraySet implements Collection, Set {
   public static final int[] EMPTY_HASHES;
   public static final Object[] EMPTY_ARRAY;
   /**
    * Head of a chain of spare value arrays: slot 0 links to the next spare and slot 1 holds the
    * paired hash array. The size fields count the chain length.
    */
   public static Object[] spareArrayPool4;
   public static int spareArrayPool4Size;
   public static Object[] spareArrayPool8;
   public static int spareArrayPool8Size;
   public int[] hashes;
   public CollectionMapHelper mapView;
   public int size;
   public Object[] values;

   static {
      EMPTY_HASHES = new int[0];
      EMPTY_ARRAY = new Object[0];
   }

   public ArraySet() {
      this.hashes = EMPTY_HASHES;
      this.values = EMPTY_ARRAY;
      this.size = 0;
   }

   // Keeps up to 10 spare arrays of size 4 and of size 8 for reuse
   public static void recycleArrays(int[] hashes, Object[] array, int size) {
      // A pool accepts only arrays of exactly its length, and only while it holds fewer than 10;
      // other arrays are left for the garbage collector.
      if(hashes.length == 8) {
         synchronized(ArraySet.class) {
            if(spareArrayPool8Size < 10) {
               array[0] = spareArrayPool8;
               array[1] = hashes;
               // Only slots below size are cleared; slots at size and above are expected to be
               // null already, which removeAt keeps true by nulling the vacated slot.
               for(int i = size - 1; i >= 2; i--) {
                  array[i] = null;
               }

               spareArrayPool8 = array;
               spareArrayPool8Size++;
            }
         }
      } else if(hashes.length == 4) {
         synchronized(ArraySet.class) {
            if(spareArrayPool4Size < 10) {
               array[0] = spareArrayPool4;
               array[1] = hashes;
               for(int i = size - 1; i >= 2; i--) {
                  array[i] = null;
               }

               spareArrayPool4 = array;
               spareArrayPool4Size++;
            }
         }
      }
   }

   /**
    * Takes the next spare pair from the matching pool when size is 4 or 8, otherwise allocates
    * fresh arrays; callers copy the old contents afterwards.
    */
   public void allocateArrays(int size) {
      if(size == 8) {
         synchronized(ArraySet.class) {
            Object[] pool = spareArrayPool8;
            if(pool != null) {
               this.values = pool;
               spareArrayPool8 = (Object[])pool[0];
               this.hashes = (int[])pool[1];
               // Clears the chain links so they are not read as set elements.
               pool[1] = null;
               pool[0] = null;
               spareArrayPool8Size--;
               return;
            }
         }
      } else if(size == 4) {
         synchronized(ArraySet.class) {
            Object[] pool = spareArrayPool4;
            if(pool != null) {
               this.values = pool;
               spareArrayPool4 = (Object[])pool[0];
               this.hashes = (int[])pool[1];
               pool[1] = null;
               pool[0] = null;
               spareArrayPool4Size--;
               return;
            }
         }
      }

      this.hashes = new int[size];
      this.values = new Object[size];
   }

   public int indexOfNull() {
      int size = this.size;
      if(size == 0) {
         return -1;
      }

      // Null is stored with hash 0, so the search targets the run of hash-0 entries. A negative
      // result is passed straight back for add to turn into an insertion point with ~.
      int index = Checks.binarySearchInt(size, 0, this.hashes);
      if(index < 0) {
         return index;
      }

      if(this.values[index] == null) {
         return index;
      }

      int end;
      for(end = index + 1; end < size && this.hashes[end] == 0; end++) {
         if(this.values[end] == null) {
            return end;
         }
      }

      for(int i = index - 1; i >= 0 && this.hashes[i] == 0; i--) {
         if(this.values[i] == null) {
            return i;
         }
      }

      // No null was found in the run, so the result encodes the slot after it; e.g. hashes -3, 0,
      // 0, 5 give ~3, and a new null goes after the existing hash-0 entries.
      return ~end;
   }

   public int indexOfValue(int hash, Object value) {
      int size = this.size;
      if(size == 0) {
         return -1;
      }

      int index = Checks.binarySearchInt(size, hash, this.hashes);
      if(index < 0) {
         return index;
      }

      // value is never null here, as callers route null to indexOfNull.
      if(value.equals(this.values[index])) {
         return index;
      }

      int end;
      for(end = index + 1; end < size && this.hashes[end] == hash; end++) {
         if(value.equals(this.values[end])) {
            return end;
         }
      }

      for(int i = index - 1; i >= 0 && this.hashes[i] == hash; i--) {
         if(value.equals(this.values[i])) {
            return i;
         }
      }

      return ~end;
   }

   @Override
   public boolean add(Object value) {
      int index;
      int hash;
      if(value == null) {
         index = this.indexOfNull();
         hash = 0;
      } else {
         hash = value.hashCode();
         index = this.indexOfValue(hash, value);
      }

      if(index >= 0) {
         return false;
      }

      int insertIndex = ~index;
      int oldSize = this.size;
      int[] oldHashes = this.hashes;
      // Growth happens only when full: an empty set gets 4 slots, a size below 8 gets 8, and from
      // 8 on the size grows by half, e.g. 8 to 12 and 12 to 18.
      if(oldSize >= oldHashes.length) {
         int newSize = 8;
         if(oldSize >= 8) {
            newSize = (oldSize >> 1) + oldSize;
         } else if(oldSize < 4) {
            newSize = 4;
         }

         Object[] oldValues = this.values;
         this.allocateArrays(newSize);
         int[] newHashes = this.hashes;
         if(newHashes.length > 0) {
            // The old arrays are full here, so copying their whole length copies exactly the size
            // entries.
            System.arraycopy(oldHashes, 0, newHashes, 0, oldHashes.length);
            System.arraycopy(oldValues, 0, this.values, 0, oldValues.length);
         }

         // Hands the old arrays to the pools; only those of length 4 or 8 are kept.
         recycleArrays(oldHashes, oldValues, this.size);
      }

      int currentSize = this.size;
      // Opens the insertion slot by shifting the tail right by one, keeping hashes sorted.
      if(insertIndex < currentSize) {
         int[] hashes = this.hashes;
         int next = insertIndex + 1;
         System.arraycopy(hashes, insertIndex, hashes, next, currentSize - insertIndex);
         Object[] values = this.values;
         System.arraycopy(values, insertIndex, values, next, this.size - insertIndex);
      }

      this.hashes[insertIndex] = hash;
      this.values[insertIndex] = value;
      this.size++;
      return true;
   }

   @Override
   public boolean addAll(Collection collection) {
      int oldSize = this.size;
      int required = collection.size() + oldSize;
      int[] oldHashes = this.hashes;
      boolean changed = false;
      // Grows once to exactly the old size plus the incoming count, e.g. 3 + 10 = 13, so the adds
      // below need no reallocation; duplicates just leave spare slots.
      if(oldHashes.length < required) {
         Object[] oldValues = this.values;
         this.allocateArrays(required);
         int currentSize = this.size;
         if(currentSize > 0) {
            System.arraycopy(oldHashes, 0, this.hashes, 0, currentSize);
            System.arraycopy(oldValues, 0, this.values, 0, this.size);
         }

         recycleArrays(oldHashes, oldValues, this.size);
      }

      for(Object value : collection) {
         // Each add returns false for an element already present, so the result is true if at
         // least one element was new.
         changed |= this.add(value);
      }

      return changed;
   }

   @Override
   public void clear() {
      int size = this.size;
      if(size != 0) {
         recycleArrays(this.hashes, this.values, size);
         this.hashes = EMPTY_HASHES;
         this.values = EMPTY_ARRAY;
         this.size = 0;
      }
   }

   @Override
   public boolean contains(Object value) {
      return this.indexOf(value) >= 0;
   }

   @Override
   public boolean containsAll(Collection collection) {
      for(Object value : collection) {
         if(!this.contains(value)) {
            return false;
         }
      }

      return true;
   }

   @Override
   public boolean equals(Object other) {
      if(this == other) {
         return true;
      } else if(!(other instanceof Set)) {
         return false;
      } else {
         Set set = (Set)other;
         if(this.size != set.size()) {
            return false;
         }

         // Equality needs equal sizes and every element found in the other set; a contains that
         // rejects null or the element's type counts as not equal.
         try {
            for(int i = 0; i < this.size; i++) {
               if(!set.contains(this.values[i])) {
                  return false;
               }
            }

            return true;
         } catch (NullPointerException e) {
            return false;
         } catch (ClassCastException e) {
            return false;
         }
      }
   }

   @Override
   public int hashCode() {
      int[] hashes = this.hashes;
      int size = this.size;
      int result = 0;

      // Summing the stored hashes, with 0 for null, matches the Set contract that the hash is the
      // sum of the element hash codes.
      for(int i = 0; i < size; i++) {
         result += hashes[i];
      }

      return result;
   }

   public int indexOf(Object value) {
      return value == null ? this.indexOfNull() : this.indexOfValue(value.hashCode(), value);
   }

   @Override
   public boolean isEmpty() {
      return this.size <= 0;
   }

   @Override
   public Iterator iterator() {
      // The helper and its element view are created on first use and then reused.
      if(this.mapView == null) {
         this.mapView = new CollectionMapHelper(1, this);
      }

      CollectionViews views = this.mapView;
      if(views.elementSet == null) {
         views.elementSet = new CollectionViewSet(views, 1);
      }

      return views.elementSet.iterator();
   }

   @Override
   public boolean remove(Object value) {
      int index = this.indexOf(value);
      if(index >= 0) {
         this.removeAt(index);
         return true;
      } else {
         return false;
      }
   }

   @Override
   public boolean removeAll(Collection collection) {
      boolean changed = false;
      for(Object value : collection) {
         changed |= this.remove(value);
      }

      return changed;
   }

   public void removeAt(int index) {
      Object[] values = this.values;
      Object removed = values[index];
      int size = this.size;
      // Removing the last element returns the arrays to the pools and falls back to the shared
      // empty arrays.
      if(size <= 1) {
         recycleArrays(this.hashes, values, size);
         this.hashes = EMPTY_HASHES;
         this.values = EMPTY_ARRAY;
         this.size = 0;
      } else {
         int[] oldHashes = this.hashes;
         int newSize = 8;
         // Shrink the arrays when they are mostly empty
         if(oldHashes.length > 8 && size < oldHashes.length / 3) {
            this.allocateArrays(size > 8 ? size + (size >> 1) : newSize);
            this.size--;
            if(index > 0) {
               System.arraycopy(oldHashes, 0, this.hashes, 0, index);
               System.arraycopy(values, 0, this.values, 0, index);
            }

            int currentSize = this.size;
            if(index < currentSize) {
               int next = index + 1;
               System.arraycopy(oldHashes, next, this.hashes, index, currentSize - index);
               System.arraycopy(values, next, this.values, index, this.size - index);
            }
         } else {
            int currentSize = size - 1;
            this.size = currentSize;
            if(index < currentSize) {
               int next = index + 1;
               System.arraycopy(oldHashes, next, oldHashes, index, currentSize - index);
               Object[] currentValues = this.values;
               System.arraycopy(currentValues, next, currentValues, index, this.size - index);
            }

            // Nulls the vacated last slot so the removed value is not retained and the slot
            // clearing in recycleArrays stays valid.
            this.values[this.size] = null;
         }
      }
   }

   @Override
   public boolean retainAll(Collection collection) {
      boolean changed = false;

      // Walking from the end keeps earlier indices valid while removeAt shifts later entries left;
      // this.values is re-read each time since removeAt may swap arrays.
      for(int i = this.size - 1; i >= 0; i--) {
         if(!collection.contains(this.values[i])) {
            this.removeAt(i);
            changed = true;
         }
      }

      return changed;
   }

   @Override
   public int size() {
      return this.size;
   }

   @Override
   public String toString() {
      if(this.isEmpty()) {
         return "{}";
      } else {
         StringBuilder builder = new StringBuilder(this.size * 14);
         builder.append('{');

         for(int i = 0; i < this.size; i++) {
            if(i > 0) {
               builder.append(", ");
            }

            Object value = this.values[i];
            // A set containing itself is printed as a marker to avoid endless recursion.
            if(value != this) {
               builder.append(value);
            } else {
               builder.append("(this Set)");
            }
         }

         builder.append('}');
         return builder.toString();
      }
   }

   @Override
   public Object[] toArray() {
      int size = this.size;
      Object[] result = new Object[size];
      System.arraycopy(this.values, 0, result, 0, size);
      return result;
   }

   @Override
   public Object[] toArray(Object[] array) {
      if(array.length < this.size) {
         Class componentType = array.getClass().getComponentType();
         // A too-small array is replaced by a new one of the same component type.
         array = (Object[])Array.newInstance(componentType, this.size);
      }

      System.arraycopy(this.values, 0, array, 0, this.size);
      int length = array.length;
      int size = this.size;
      if(length > size) {
         // When the array is larger, a null after the last element marks the end, as the
         // Collection contract asks.
         array[size] = null;
      }

      return array;
   }
}
