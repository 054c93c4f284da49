// Stand-in for the old-package ShowcaseView (com.github.espiandev.showcaseview, not served here; the
// served ShowcaseView has another package and API): a translucent overlay added over the
// activity's content that rings the target view and shows a title and a text just below it (above
// it when there is no room below); a tap anywhere removes it.
package com.github.espiandev.showcaseview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Places the text box at layout time from the target's bounds, read from window positions, and
 * draws the ring in onDraw at a radius of half the target's longer side, capped at 48 dp.
 * setNoCling drops only the ring, so the title and text still show. When the box fits neither
 * below nor above the target, its top is clamped into the overlay: with a 700 px overlay and a 300
 * px box, a target at 500 gives 400.
 */
public class ShowcaseView extends FrameLayout {

    /** Options for an overlay; the app passes none, so every overlay has the defaults. */
    public static class ConfigOptions {
    }

    private View target;
    private boolean noCling = false;
    private final LinearLayout textBox;
    private final TextView titleView;
    private final TextView detailView;
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ShowcaseView(Context context) {
        super(context);
        setWillNotDraw(false);
        setBackgroundColor(0xAA000000);
        int pad = dp(16);
        textBox = new LinearLayout(context);
        textBox.setOrientation(LinearLayout.VERTICAL);
        textBox.setPadding(pad, pad, pad, pad);
        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        titleView.setTextColor(0xFFFFFFFF);
        detailView = new TextView(context);
        detailView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        detailView.setTextColor(0xFFFFFFFF);
        textBox.addView(titleView);
        textBox.addView(detailView);
        addView(textBox, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(dp(3));
        ringPaint.setColor(0xFF33B5E5);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
    }

    public static ShowcaseView insertShowcaseView(View viewToShowcase, Activity activity, String title,
            String detailText, ConfigOptions options) {
        ShowcaseView sv = new ShowcaseView(activity);
        sv.target = viewToShowcase;
        sv.titleView.setText(title);
        sv.detailView.setText(detailText);
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        content.addView(sv, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        return sv;
    }

    public void setNoCling() {
        noCling = true;
        invalidate();
    }

    public void setTextFonts(Typeface titleFace, Typeface detailFace) {
        titleView.setTypeface(titleFace);
        detailView.setTypeface(detailFace);
    }

    public void setTextColors(int titleColor, int detailColor) {
        titleView.setTextColor(titleColor);
        detailView.setTextColor(detailColor);
    }

    public void hide() {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int height = bottom - top;
        int boxHeight = textBox.getMeasuredHeight();
        Rect t = targetRect();
        int boxTop;
        if (t.bottom + boxHeight <= height) {
            boxTop = t.bottom;
        } else if (t.top - boxHeight >= 0) {
            boxTop = t.top - boxHeight;
        } else {
            boxTop = Math.max(0, Math.min(t.top, height - boxHeight));
        }
        textBox.layout(0, boxTop, right - left, boxTop + boxHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!noCling && target != null) {
            Rect t = targetRect();
            float radius = Math.min(Math.max(t.width(), t.height()) / 2f, dp(48));
            canvas.drawCircle(t.exactCenterX(), t.exactCenterY(), radius, ringPaint);
        }
    }

    /** The target's bounds in this overlay's coordinates; an empty rect at the top without one. */
    private Rect targetRect() {
        if (target == null) {
            return new Rect();
        }
        int[] mine = new int[2];
        int[] its = new int[2];
        getLocationInWindow(mine);
        target.getLocationInWindow(its);
        int x = its[0] - mine[0];
        int y = its[1] - mine[1];
        return new Rect(x, y, x + target.getWidth(), y + target.getHeight());
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }
}
