package com.belrivio.implayer.guides;

import com.lumberjacke.iMPlayer.R;

/** How catch-up works, one page at a time. */
public class CatchupGuideActivity extends GuideActivity {

    public CatchupGuideActivity() {
        super(R.string.catchup_guide_title, R.array.catchup_guide_pages);
    }
}
