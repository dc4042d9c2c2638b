package support.collections;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A live set view over column of views. Its iterator walks the entries by index, and its remove()
 * removes the last returned entry from the backing collection.
 */
public final class CollectionViewSet extends AbstractSet {
   public final CollectionViews views;
   public final int column;

   public CollectionViewSet(CollectionViews views, int column) {
      this.views = views;
      this.column = column;
   }

   @Override
   public Iterator iterator() {
      return new Iterator() {
         // Index of the next entry; removed says the last returned one is already gone.
         int index = 0;
         boolean removed = true;

         @Override
         public boolean hasNext() {
            return this.index < CollectionViewSet.this.views.colGetSize();
         }

         @Override
         public Object next() {
            if(!this.hasNext()) {
               throw new NoSuchElementException();
            }

            this.removed = false;
            return CollectionViewSet.this.views.colGetEntry(this.index++, CollectionViewSet.this.column);
         }

         @Override
         public void remove() {
            if(this.removed) {
               throw new IllegalStateException();
            }

            // The entries after it shift left by one, so the next one now sits at index - 1.
            CollectionViewSet.this.views.colRemoveAt(--this.index);
            this.removed = true;
         }
      };
   }

   @Override
   public int size() {
      return this.views.colGetSize();
   }
}
