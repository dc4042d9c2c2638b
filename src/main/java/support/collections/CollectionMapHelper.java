package support.collections;

/**
 * The views' access to an ArraySet. kind names the backing collection; 1 is an ArraySet, whose
 * one column holds its values in stored order.
 */
public final class CollectionMapHelper extends CollectionViews {
   public final int kind;
   public final ArraySet set;

   public CollectionMapHelper(int kind, ArraySet set) {
      this.kind = kind;
      this.set = set;
   }

   @Override
   public int colGetSize() {
      return this.set.size;
   }

   @Override
   public Object colGetEntry(int index, int column) {
      return this.set.values[index];
   }

   @Override
   public void colRemoveAt(int index) {
      this.set.removeAt(index);
   }
}
