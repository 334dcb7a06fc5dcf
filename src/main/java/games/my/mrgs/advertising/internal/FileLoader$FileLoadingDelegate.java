package games.my.mrgs.advertising.internal;

public interface FileLoader$FileLoadingDelegate {
    void onContentLoaded(String campaignIdAsString);

    void onContentLoadingFailed(String campaignIdAsString, FileLoader$LoadingStatus loadingStatus);
}
