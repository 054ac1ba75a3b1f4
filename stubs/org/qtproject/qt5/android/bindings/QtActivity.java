// Stand-in for Qt for Android's QtActivity (a host framework that can't be had here). It only loads
// the app's native library, named by the activity's android.app.lib_name meta-data, as Qt does.
package org.qtproject.qt5.android.bindings;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Every other lifecycle callback falls back to plain Activity here, and onCreate starts no Qt
 * runtime. Qt's QtActivity instead hands creation and later lifecycle events to its loader and
 * delegate, which start and drive the Qt application.
 */
public class QtActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Bundle metaData = getPackageManager()
                    .getActivityInfo(getComponentName(), PackageManager.GET_META_DATA).metaData;
            System.loadLibrary(metaData.getString("android.app.lib_name"));
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
    }
}
