package games.my.mrgs.advertising.internal;

import java.util.List;

public class FileLoader$ZipLoadingTask extends FileLoader$LoadingTask {
    public FileLoader$ZipLoadingTask(String campaignIdAsString, List<FileLoader$Job> data, FileLoader$FileLoadingDelegate delegate) {
        super(campaignIdAsString, data, delegate);
    }

    @Override
    protected FileLoader$LoadingStatus doInBackground(Void... voids) {
        FileLoader$LoadingStatus loadingStatus = super.doInBackground(voids);
        if (loadingStatus != FileLoader$LoadingStatus.OK) {
            return loadingStatus;
        }
        boolean unzipSucceed = true;
        for (FileLoader$Job d : this._data) {
            if (d.data.getName().endsWith(".zip")) {
                unzipSucceed &= ZipExtractor.unpackZip(d.data.getParentFile().getAbsolutePath(), d.data);
            }
        }
        if (unzipSucceed) {
            return FileLoader$LoadingStatus.OK;
        }
        AdvertisingMetrics.zipExtractError(this._campaignId);
        return FileLoader$LoadingStatus.BROKEN_FILE;
    }
}
