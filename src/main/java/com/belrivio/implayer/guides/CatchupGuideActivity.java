package com.belrivio.implayer.guides;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.lumberjacke.iMPlayer.R;

/** How catch-up works, one page at a time; Next past the last page and Back on the first close it. */
public class CatchupGuideActivity extends Activity {

    private String[] pages;
    private int page;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_catchup_guide);
        pages = getResources().getStringArray(R.array.catchup_guide_pages);

        Button back = findViewById(R.id.catchupGuideBack);
        Button next = findViewById(R.id.catchupGuideNext);
        back.setOnClickListener(view -> showPage(page - 1));
        next.setOnClickListener(view -> showPage(page + 1));
        showPage(0);
        next.requestFocus();
    }

    private void showPage(int index) {
        if (index < 0 || index >= pages.length) {
            finish();
            return;
        }
        page = index;
        ((TextView) findViewById(R.id.catchupGuideText)).setText(pages[index]);
        ((TextView) findViewById(R.id.catchupGuidePage)).setText((index + 1) + "/" + pages.length);
    }
}
