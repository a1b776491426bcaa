/*
 * Shows the guide one page at a time from two string arrays read by the same index. Next moves
 * forward until the last page, where its label turns to got_it. Skip, or Next on the last page,
 * clears the first-launch flag and opens whichever screen SplashActivity.nextScreen picks.
 */
package com.quameren.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quameren.R;
import com.quameren.Util.PrefManager;

/**
 * The walkthrough shown on first launch and from the dashboard's menu. Its end clears the
 * first-launch flag and goes on to login or home.
 */
public class UserGuideActivity extends OrbisActivity implements View.OnClickListener {

    private String[] titles;
    private String[] texts;
    /**
     * Index into both titles and texts, so texts needs at least as many entries as titles.
     */
    private int page = 0;
    private TextView tvTitle, tvText;
    private Button btnNext;
    private PrefManager prefManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefManager = new PrefManager(this);
        setContentView(R.layout.activity_user_guide);
        titles = getResources().getStringArray(R.array.guide_titles);
        texts = getResources().getStringArray(R.array.guide_texts);
        tvTitle = findViewById(R.id.tv_guide_title);
        tvText = findViewById(R.id.tv_guide_text);
        btnNext = findViewById(R.id.btn_next);
        btnNext.setOnClickListener(this);
        findViewById(R.id.btn_skip).setOnClickListener(this);
        showPage();
    }

    private void showPage() {
        tvTitle.setText(titles[page]);
        tvText.setText(texts[page]);
        // With three titles, page 2 is the last, so the button shows got_it instead of next.
        btnNext.setText(page == titles.length - 1 ? R.string.got_it : R.string.next);
    }

    @Override
    public void onClick(View v) {
        // Every other case reaches the else branch: a tap on Skip, or Next on the last page, e.g.
        // page 2 of 3.
        if (v.getId() == R.id.btn_next && page < titles.length - 1) {
            page++;
            showPage();
        } else {
            // The flag is cleared before leaving, so the splash screen skips the guide on later
            // launches.
            prefManager.setFirstTimeLaunch(false);
            startActivity(SplashActivity.nextScreen(this));
            finish();
        }
    }
}
