package support.collections;

/**
 * Index-based access to a backing collection, for the views built over it. The views are made
 * once and kept here.
 */
public abstract class CollectionViews {
   public CollectionViewSet elementSet;

   public abstract int colGetSize();

   public abstract Object colGetEntry(int index, int column);

   public abstract void colRemoveAt(int index);
}
