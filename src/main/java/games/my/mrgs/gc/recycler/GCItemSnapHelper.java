/*
 * Declares the callback through which snapping to a visible list position is reported to a
 * listener.
 */
package games.my.mrgs.gc.recycler;

public final class GCItemSnapHelper {

    /**
     * Интерфейс наблюдения за "снэпингом"
     */
    public interface OnSnapListener {

        /**
         * Событие "снэпинга"
         *
         * @param position видимая позиция в списке
         */
        void onSnapToPosition(int position);
    }
}
