package com.beltavio.android.backend.backendAccess;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.beltavio.android.backend.BasePositioningActivity;
import com.beltavio.android.backend.utils.AppUtils;
import com.beltavio.android.backend.utils.DbDownloader;
import com.beltavio.android.backend.utils.TaskApi;

import java.io.File;
import java.util.UUID;

/**
 * Task that hands a db download to the DbDownloader activity. The result comes back through
 * REQUEST_DB_DOWNLOAD, not through the task callback, which this method never calls.
 */
public class DbDownloadRequest implements TaskApi.DbTask {

    private final String downloadDataString;
    private final UUID dbId;
    private final String publishDate;

    /**
     * A request for downloading a db.
     * @param downloadDataString the data describing the download
     * @param dbId the id the downloaded db will obtain. May be <code>null</code>.
     * @param publishDate the publish date which shall be assigned to the downloaded db. May be <code>null</code>.
     */
    public DbDownloadRequest(@NonNull String downloadDataString, @Nullable UUID dbId, @Nullable String publishDate) {
        this.dbId = dbId;
        this.downloadDataString = downloadDataString;
        this.publishDate = publishDate;
    }

    @Override
    public void execute(TaskApi.TaskCallback callback) {
        // The directory returned here becomes the save folder for the download.
        File destFile = BackendAccess.getExternalDbDir(true);
        // The context must be an Activity because a result is requested; any other context fails
        // this cast.
        Activity act = (Activity)AppUtils.getContext();

        Intent intent = new Intent(act, DbDownloader.class);

        Bundle extras = new Bundle();
        extras.putString("download_data_string", downloadDataString);
        extras.putString("save_folder_path", destFile.getAbsolutePath());
        // A null dbId is passed on as a null extra, not as the text "null".
        extras.putString("dbid_to_download",
                dbId==null?null : dbId.toString());
        extras.putString("downloaded_dbId_publishDate", publishDate);

        intent.putExtras(extras);

        // A BasePositioningActivity routes the result to a new BackendAccess; any other activity
        // receives it in its own onActivityResult.
        if(act instanceof BasePositioningActivity){
            ((BasePositioningActivity)act).startActivityForResultWithCallback(intent, BackendAccess.REQUEST_DB_DOWNLOAD, new BackendAccess());
        } else {
            act.startActivityForResult(intent, BackendAccess.REQUEST_DB_DOWNLOAD);
        }
    }

}
