// Stand-in for androidx leanback's BaseGridView: a RecyclerView that keeps a selected position (focus enters on it).
package androidx.leanback.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

public abstract class BaseGridView extends RecyclerView {

    BaseGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSelectedPosition(int position) {
        select(position);
    }

    public void scrollToPosition(int position) {
        select(position);
    }

    public void smoothScrollToPosition(int position) {
        select(position);
    }
}
