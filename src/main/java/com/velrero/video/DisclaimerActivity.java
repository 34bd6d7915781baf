/*
 * Shows the disclaimer in one of two modes, chosen by the "review" extra. In view-only mode the
 * single button just closes the screen. In first-run mode, agreeing stores a flag in the "app"
 * preferences and opens the main screen, and declining closes the app's task. SplashActivity reads
 * the same flag to skip this screen.
 */
package com.velrero.video;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/** 免责声明：首次启动须同意才能进入；带 review 时只供查看。 */
public class DisclaimerActivity extends Activity {
    /**
     * SplashActivity reads the same file and key, so renaming either one makes every launch show
     * the disclaimer again.
     */
    static final String PREFS = "app", KEY_AGREED = "agreed";

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_disclaimer);
        TextView agree = findViewById(R.id.btnAgree);
        View decline = findViewById(R.id.btnDecline);
        if (getIntent().getBooleanExtra("review", false)) {
            decline.setVisibility(View.GONE);
            agree.setText("知道了");
            agree.setOnClickListener(v -> finish());
            // Returning here keeps the first-run handlers below from replacing the review ones.
            return;
        }
        agree.setOnClickListener(v -> {
            getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean(KEY_AGREED, true).apply();
            startActivity(new Intent(this, MainActivity.class));
            finish();
        });
        // finishAffinity closes this activity and those below it in the task, so declining leaves
        // the app.
        decline.setOnClickListener(v -> finishAffinity());
    }
}
