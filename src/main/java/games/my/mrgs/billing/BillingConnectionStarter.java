package games.my.mrgs.billing;

import androidx.annotation.RestrictTo;

/**
 * Интерфейс, реализующий механизм запуска подключения к биллингу.
 * @hide
 */
@RestrictTo
interface BillingConnectionStarter {

    /**
     * Начать подключение к биллингу
     */
    void startConnection();
}
