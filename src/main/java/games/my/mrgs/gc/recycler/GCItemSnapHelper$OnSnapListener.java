package games.my.mrgs.gc.recycler;

/**
 * Интерфейс наблюдения за "снэпингом"
 */
public interface GCItemSnapHelper$OnSnapListener {

    /**
     * Событие "снэпинга"
     *
     * @param position видимая позиция в списке
     */
    void onSnapToPosition(int position);
}
