// Stand-in for ViewTooltip (minified): shows the text in a rounded, coloured PopupWindow above (or below) the view.
package d.b.b.a;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

public class a {

    /**
     * ViewTooltip's Position also has LEFT and RIGHT; only these two exist here.
     */
    public enum i_2 { TOP, BOTTOM }

    private final View view;
    private boolean autoHide;
    private long duration;
    private int corner;
    private int textColor = Color.WHITE;
    private int color = Color.DKGRAY;
    private i_2 position = i_2.TOP;
    private String text = "";

    private a(View view) {
        this.view = view;
    }

    public static a h(View view) {
        return new a(view);
    }

    public a c(boolean autoHide, long duration) {
        this.autoHide = autoHide;
        this.duration = duration;
        return this;
    }

    public a e(int corner) {
        this.corner = corner;
        return this;
    }

    public a l(int textColor) {
        this.textColor = textColor;
        return this;
    }

    public a d(int color) {
        this.color = color;
        return this;
    }

    public a i(i_2 position) {
        this.position = position;
        return this;
    }

    public a k(String text) {
        this.text = text;
        return this;
    }

    public void j() {
        TextView label = new TextView(view.getContext());
        int pad = (int) (8 * view.getResources().getDisplayMetrics().density);
        label.setPadding(pad * 2, pad, pad * 2, pad);
        label.setText(text);
        label.setTextColor(textColor);
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        background.setCornerRadius(corner);
        label.setBackground(background);
        label.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        PopupWindow popup = new PopupWindow(label, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // TOP lifts the popup by the view's and label's heights, and BOTTOM leaves it just under
        // the view; no arrow is drawn, unlike ViewTooltip.
        int y = position == i_2.TOP ? -view.getHeight() - label.getMeasuredHeight() : 0;
        popup.showAsDropDown(view, (view.getWidth() - label.getMeasuredWidth()) / 2, y);
        if (autoHide) view.postDelayed(popup::dismiss, duration);
    }
}
