/*
 * Maps long keys to objects held in parallel arrays sorted by key and searched with
 * Checks.binarySearchLong. Slots holding the DELETED sentinel count as absent: get skips them and
 * put reuses one at the insertion point. When the garbage flag is set, gc compacts them out before
 * growth, printing and positional reads. Capacities come from the smallest (1 << shift) - 12 byte
 * count that fits 8 bytes per key.
 */
package support.collections;

import util.Checks;

public final class LongSparseArray implements Cloneable {
   public static final Object DELETED = new Object();
   public boolean garbage = false;
   public long[] keys;
   public int size;
   public Object[] values;

   public LongSparseArray() {
      int shift = 4;
      int capacity;

      // Finds the smallest (1 << shift) - 12 of at least 80: 4, 20 and 52 fall short, and 116 at
      // shift 7 fits, giving 116 / 8 = 14 slots.
      while(true) {
         capacity = 80;
         if(shift >= 32) {
            break;
         }

         capacity = (1 << shift) - 12;
         if(80 <= capacity) {
            break;
         }

         ++shift;
      }

      int arraySize = capacity / 8;
      this.keys = new long[arraySize];
      this.values = new Object[arraySize];
   }

   // Compacts the arrays by dropping entries marked as deleted
   public void gc() {
      int size = this.size;
      long[] keys = this.keys;
      Object[] values = this.values;
      int target = 0;

      // Moves each surviving entry down to the next free position, keeping key order, and nulls
      // the old slot so moved values are not held twice.
      for(int i = 0; i < size; ++i) {
         Object value = values[i];
         if(value != DELETED) {
            if(i != target) {
               keys[target] = keys[i];
               values[target] = value;
               values[i] = null;
            }

            ++target;
         }
      }

      this.garbage = false;
      this.size = target;
   }

   public void clear() {
      int size = this.size;
      Object[] values = this.values;

      // Only values are cleared; stale keys beyond size are ignored by the searches.
      for(int i = 0; i < size; ++i) {
         values[i] = null;
      }

      this.size = 0;
      this.garbage = false;
   }

   @Override
   public LongSparseArray clone() {
      try {
         LongSparseArray copy = (LongSparseArray)super.clone();
         // The arrays are copied, but the values they hold are shared with the original.
         copy.keys = (long[])this.keys.clone();
         copy.values = (Object[])this.values.clone();
         return copy;
      } catch (CloneNotSupportedException e) {
         throw new AssertionError(e);
      }
   }

   public Object get(long key, Long defaultValue) {
      int index = Checks.binarySearchLong(this.keys, this.size, key);
      if(index >= 0) {
         Object value = this.values[index];
         // A sentinel under the searched key counts as missing and yields defaultValue.
         if(value != DELETED) {
            return value;
         }
      }

      return defaultValue;
   }

   public void put(long key, Object value) {
      int index = Checks.binarySearchLong(this.keys, this.size, key);
      if(index >= 0) {
         this.values[index] = value;
      } else {
         index = ~index;
         int size = this.size;
         if(index < size) {
            Object[] values = this.values;
            // A deleted slot at the insertion point can take the new key without shifting, as it
            // already sits between the neighbours the key belongs between.
            if(values[index] == DELETED) {
               this.keys[index] = key;
               values[index] = value;
               return;
            }
         }

         // Compaction is tried only when the arrays are full; it moves entries, so the insertion
         // point is searched again.
         if(this.garbage && size >= this.keys.length) {
            this.gc();
            index = ~Checks.binarySearchLong(this.keys, this.size, key);
         }

         int currentSize = this.size;
         if(currentSize >= this.keys.length) {
            // E.g. a full array of 14 gives 15 * 8 = 120; 116 is too small and 244 at shift 8
            // fits, so the new arrays hold 30 slots.
            int capacity = (currentSize + 1) * 8;

            for(int shift = 4; shift < 32; ++shift) {
               int candidate = (1 << shift) - 12;
               if(capacity <= candidate) {
                  capacity = candidate;
                  break;
               }
            }

            int arraySize = capacity / 8;
            long[] newKeys = new long[arraySize];
            Object[] newValues = new Object[arraySize];
            long[] keys = this.keys;
            System.arraycopy(keys, 0, newKeys, 0, keys.length);
            Object[] values = this.values;
            System.arraycopy(values, 0, newValues, 0, values.length);
            this.keys = newKeys;
            this.values = newValues;
         }

         // Shifts the tail right by one to open the slot at index.
         int moveCount = this.size - index;
         if(moveCount != 0) {
            long[] keys = this.keys;
            int next = index + 1;
            System.arraycopy(keys, index, keys, next, moveCount);
            Object[] values = this.values;
            System.arraycopy(values, index, values, next, this.size - index);
         }

         this.keys[index] = key;
         this.values[index] = value;
         this.size++;
      }
   }

   @Override
   public String toString() {
      if(this.garbage) {
         this.gc();
      }

      int size = this.size;
      if(size <= 0) {
         return "{}";
      } else {
         StringBuilder builder = new StringBuilder(size * 28);
         builder.append('{');

         for(int i = 0; i < this.size; ++i) {
            if(i > 0) {
               builder.append(", ");
            }

            // valueAt also compacts when needed; running gc here keeps keys and values at matching
            // positions.
            if(this.garbage) {
               this.gc();
            }

            builder.append(this.keys[i]);
            builder.append('=');
            Object value = this.valueAt(i);
            if(value != this) {
               builder.append(value);
            } else {
               builder.append("(this Map)");
            }
         }

         builder.append('}');
         return builder.toString();
      }
   }

   public Object valueAt(int index) {
      // index refers to positions after compaction, so pending deleted slots are removed first.
      if(this.garbage) {
         this.gc();
      }

      return this.values[index];
   }
}
