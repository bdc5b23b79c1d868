// Replacement for the wrapper library's StartActivity, which no registry here serves:
// starts the intent from the given activity.
package com.buongiorno.wrapper;

import android.app.Activity;
import android.content.Intent;

public class StartActivity {

    public static void startActivity(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }
}
