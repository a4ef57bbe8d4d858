package com.dorlero.android.lib.template.downloader;

import android.content.Context;
import android.os.Environment;

import com.dorlero.android.lib.template.domain.entity.BinaryDownloadQueueEntry;

import java.io.File;
import java.util.List;

public interface Downloadable {

    /**
     * Fixed path under the system data directory, in the host app's own data folder.
     */
    File ROOT_DIR = new File(
        Environment.getDataDirectory(),
        "/data/com.dorlero.android.app.gawehaja/download"
    );

    Long getEntityId();

    String getTitle();

    File getDirectory(Context context);

    List<BinaryDownloadQueueEntry> makeBinaryDownloadList(Context context);

}
