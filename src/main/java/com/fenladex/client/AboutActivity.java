package com.fenladex.client;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.fenladex.client.utils.Common;

/**
 * Screen that shows the app version under a "关于" title. The version text is fixed in Common and
 * does not follow the build's own version.
 */
public class AboutActivity extends BaseActivity {
    private String TAG = this.getClass().getName();
    private TextView mTextVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        Toolbar toolbar = findViewById(R.id.toolbar_title);
        TextView tvTitle = toolbar.findViewById(R.id.title_name);
        tvTitle.setText("关于");

        mTextVersion = findViewById(R.id.about_version);
        // Renders as "<version label>:1.1.9", with the label taken from string resources.
        mTextVersion.setText(String.format("%s:%s", getString(R.string.version), Common.APP_VERSION));
    }
}
