package jp.co.elbelia.sanseidoapp;

import android.content.Intent;
import android.util.Log;

import java.io.File;

import jp.co.elbelia.sanseidoapp.db.LocalDbManager;
import jp.co.elbelia.sanseidoapp.downloader.ServerFileManager;
import jp.co.elbelia.sanseidoapp.engine.CoreSamples.app.CloudRecognition.CloudReco;

class DetailActivity$2 extends ServerFileManager.CallBackTask {

    DetailActivity$2(DetailActivity activity, File directory) {
        this.activity = activity;
        this.directory = directory;
    }

    DetailActivity activity;
    File directory;

    @Override
    public void CallBack(boolean result) {
        super.CallBack(result);
        Log.d("data", String.valueOf(result));
        if (result) {
            activity.showContentsAlertDialog(directory);
        } else {
            Intent intent = new Intent(activity, CloudReco.class);
            LocalDbManager localDB = new LocalDbManager(activity);
            localDB.updateListItemOrderDB(activity.mLi.getId());
            intent.putExtra("id", activity.mLi.getId());
            intent.putExtra("bookTitle", activity.mLi.getBook_shortname());

            activity.startActivity(intent);
        }
    }
}
