/*
 * Maps the role passed in the launching intent to one of three bundled HTML pages and loads it
 * into the layout's web view from the app's assets folder.
 */
package com.mimebex.guardpatrol;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the help page shipped for the role given in the "role" extra; any other role gets the
 * guard's page.
 */
public class HelpActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        if (getSupportActionBar() != null) getSupportActionBar().setTitle(R.string.help);

        String role = getIntent().getStringExtra("role");
        // equals is case-sensitive, so null, an unknown value or "Admin" all fall to "guard", and
        // the URL below always names one of three known files.
        if (!"admin".equals(role) && !"supervisor".equals(role)) role = "guard";
        WebView webView = findViewById(R.id.webview_help);
        webView.loadUrl("file:///android_asset/help/" + role + ".html");
    }
}
