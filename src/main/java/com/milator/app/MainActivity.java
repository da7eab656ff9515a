/*
 * Titles the activity from the last path segment of the intent's data, both when it is created and
 * when a later intent reaches it.
 */
package com.milator.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class MainActivity extends Activity {

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        show(getIntent());
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        show(intent);
    }

    // 链接的页名作标题；无链接即首页（App 名）
    private void show(Intent intent) {
        // With no data the title is left as it was.
        if (intent.getData() != null) setTitle(intent.getData().getLastPathSegment());
    }
}
