// Stand-in for androidx leanback's HorizontalGridView: items in columns of setNumRows rows (one row by default), scrolling right.
package androidx.leanback.widget;

import android.content.Context;
import android.util.AttributeSet;

public class HorizontalGridView extends BaseGridView {

    public HorizontalGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGrid(false, 1);
    }

    public void setNumRows(int numRows) {
        setGrid(false, numRows);
    }
}
