/*
 * Shows a titled guide whose pages come from a string-array resource named by the subclass
 * constructor, with Back and Next buttons stepping through the pages and a counter showing the
 * current position.
 */
package com.belrivio.implayer.guides;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.lumberjacke.iMPlayer.R;

/** A guide, one page at a time; Next past the last page and Back on the first close it. */
public abstract class GuideActivity extends Activity {

    private final int titleId;
    private final int pagesId;
    private String[] pages;
    /**
     * Index of the page on screen; only showPage changes it, and only after the range check
     * passes.
     */
    private int page;

    protected GuideActivity(int titleId, int pagesId) {
        this.titleId = titleId;
        this.pagesId = pagesId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        ((TextView) findViewById(R.id.guideTitle)).setText(titleId);
        pages = getResources().getStringArray(pagesId);

        Button back = findViewById(R.id.guideBack);
        Button next = findViewById(R.id.guideNext);
        back.setOnClickListener(view -> showPage(page - 1));
        next.setOnClickListener(view -> showPage(page + 1));
        showPage(0);
        next.requestFocus();
    }

    private void showPage(int index) {
        // An out-of-range index closes the guide: -1 comes from Back on page 0 and pages.length
        // from Next on the last page. An empty array closes the guide at once.
        if (index < 0 || index >= pages.length) {
            finish();
            return;
        }
        page = index;
        ((TextView) findViewById(R.id.guideText)).setText(pages[index]);
        ((TextView) findViewById(R.id.guidePage)).setText((index + 1) + "/" + pages.length);
    }
}
