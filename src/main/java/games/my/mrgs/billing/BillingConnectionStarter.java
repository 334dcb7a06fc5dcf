package games.my.mrgs.billing;

import androidx.annotation.RestrictTo;

/**
 * Интерфейс, реализующий механизм запуска подключения к биллингу.
 * @hide
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
interface BillingConnectionStarter {

    /**
     * Начать подключение к биллингу
     */
    void startConnection();
}
