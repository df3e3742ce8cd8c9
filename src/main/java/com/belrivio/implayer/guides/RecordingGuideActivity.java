package com.belrivio.implayer.guides;

import com.lumberjacke.iMPlayer.R;

/** How recording works, one page at a time. */
public class RecordingGuideActivity extends GuideActivity {

    public RecordingGuideActivity() {
        super(R.string.rec_guide_title, R.array.rec_guide_pages);
    }
}
