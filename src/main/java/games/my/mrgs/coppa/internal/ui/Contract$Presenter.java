package games.my.mrgs.coppa.internal.ui;

/**
 * Presenter side of the dialog; it also receives the web client's callbacks because it extends the
 * web client handler.
 */
public interface Contract$Presenter extends WebClient.WebClientHandler {


    void loadContent();

    void onBackPressed();

    /**
     * Called from the dialog's onDestroyView, after which the view must not be used.
     */
    void onDetach();
}
