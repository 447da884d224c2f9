// Stand-in for play-services-oss-licenses' OssLicensesMenuActivity (not served): a plain screen
// under the given title that names the open-source libraries the app is built with.
package com.google.android.gms.oss.licenses;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class OssLicensesMenuActivity extends Activity {
    private static volatile String activityTitle = null;

    public static void setActivityTitle(String title) {
        activityTitle = title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (activityTitle != null) {
            setTitle(activityTitle);
        }

        TextView text = new TextView(this);
        text.setText("AndroidX, Material Components, Gson, OkHttp, Okio, Retrofit, Volley, "
                + "Android Maps Utils, ColorPicker: Apache License 2.0");
        setContentView(text);
    }
}
