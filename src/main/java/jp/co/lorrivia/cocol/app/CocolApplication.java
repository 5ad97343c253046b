/*
 * Keeps the one Application object in a static field set by onCreate, so code without a Context
 * can reach it, and runs a MainActivity's init at most once per process.
 */
package jp.co.lorrivia.cocol.app;

import android.app.Application;

import jp.co.lorrivia.cocol.app.helper.MainActivity;

public class CocolApplication extends Application {

    private static CocolApplication instance = null;

    private boolean isInitMainActivity = false;

    @Override
    public void onCreate() {
        // A second onCreate on an already set instance throws.
        if (instance != null) {
            throw new RuntimeException();
        } else {
            instance = this;
        }
    }

    public static CocolApplication getInstance() {
        return instance;
    }

    public void initMainActivity(MainActivity mainActivity) {
        // Only the first MainActivity passed in is initialised; later calls do nothing.
        if (!isInitMainActivity) {
            mainActivity.init();
            isInitMainActivity = true;
        }
    }
}
