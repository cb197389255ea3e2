package com.beltavio.android.lbs.activities.generic;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import at.ixdavan.bauinf.db.CadmsDB;

import com.beltavio.android.backend.backendAccess.BackendAccess;
import com.beltavio.android.backend.utils.AppUtils;

/**
 * The map app for one database, as far as the start needs it: it opens the database named by the
 * extra "DbToLoadName" (or the last used or chosen one) and shows its name.
 */
public class GenericLbsApp extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final TextView name = new TextView(this);
        setContentView(name);
        AppUtils.setContext(this);
        final String dbName = getIntent().getStringExtra("DbToLoadName");
        new Thread(new Runnable() {
            @Override
            public void run() {
                BackendAccess.startWithDatabase(dbName);
                final CadmsDB db = CadmsDB.getCurrent();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        name.setText(db != null ? db.getName() : "");
                    }
                });
            }
        }).start();
    }
}
