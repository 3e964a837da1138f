/*
 * Draws a horizontal selector of four equal segments, labelled "No Tip", "10%", "15%" and "20%",
 * built as TextViews in init, which both constructors call. Tapping a segment that is not selected
 * marks it selected, clears the other three and reports the view and its index (0–3) to the
 * registered listener. Tapping the already selected segment does nothing. No segment is selected
 * at construction. Callers can change the text size and relabel a segment by index.
 */
package com.priravex.driver;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SegmentView extends LinearLayout {


    public SegmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SegmentView(Context context) {
        super(context);
        init();
    }

    /**
     * Created in init, which both constructors run, so they are non-null before setSegmentTextSize
     * or setSegmentText can be called.
     */
    private TextView textView1,textView2,textView3,textView4;

    private void init() {

        textView1 = new TextView(getContext());
        textView2 = new TextView(getContext());
        textView3 = new TextView(getContext());
        textView4 = new TextView(getContext());
        // Zero width with equal weight splits the row evenly. For example, a 400px-wide view gives
        // each segment 100px.
        textView1.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT,2f));
        textView2.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT,2f));
        textView3.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT,2f));
        textView4.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT,2f));
        textView1.setText("No Tip");
        textView2.setText("10%");
        textView3.setText("15%");
        textView4.setText("20%");
        // Tags hold the same 0–3 indices that the click handlers pass as position.
        textView1.setTag(0);
        textView2.setTag(1);
        textView3.setTag(2);
        textView4.setTag(3);
        // One ColorStateList from the selector resource is shared by all four segments, so their
        // text color can follow the state set by setSelected.
        XmlResourceParser xrp = getResources().getXml(R.xml.seg_text_color_selector);
        try {
            ColorStateList csl = ColorStateList.createFromXml(getResources(), xrp);
            textView1.setTextColor(csl);
            textView2.setTextColor(csl);
            textView3.setTextColor(csl);
            textView4.setTextColor(csl);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            xrp.close();
        }
        textView1.setGravity(Gravity.CENTER);
        textView2.setGravity(Gravity.CENTER);
        textView3.setGravity(Gravity.CENTER);
        textView4.setGravity(Gravity.CENTER);
        // These padding values are raw pixels, not dp.
        textView1.setPadding(5, 10, 5, 10);
        textView2.setPadding(5, 10, 5, 10);
        textView3.setPadding(5, 10, 5, 10);
        textView4.setPadding(5, 10, 5, 10);
        // Text size is set in sp, so it scales with the user's font setting.
        setSegmentTextSize(16);
        textView1.setBackgroundResource(R.drawable.seg_left);
        textView2.setBackgroundResource(R.drawable.seg_middle);
        textView3.setBackgroundResource(R.drawable.seg_middle);
        textView4.setBackgroundResource(R.drawable.seg_right);

        // Children are added in position order, so from left to right they match indices 0–3.
        removeAllViews();
        addView(textView1);
        addView(textView2);
        addView(textView3);
        addView(textView4);


        invalidate();

        textView1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Skipping an already selected segment keeps the listener from firing twice for
                // the same choice.
                if (!textView1.isSelected()) {
                    textView1.setSelected(true);
                    textView2.setSelected(false);
                    textView3.setSelected(false);
                    textView4.setSelected(false);
                    // Selection still changes when no listener is set. Only the report is skipped.
                    if (listener != null) {
                        listener.onSegmentViewClick(textView1, 0);
                    }
                }
            }
        });

        textView2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!textView2.isSelected()) {
                    textView2.setSelected(true);
                    textView1.setSelected(false);
                    textView3.setSelected(false);
                    textView4.setSelected(false);
                    if (listener != null) {
                        listener.onSegmentViewClick(textView2, 1);
                    }
                }
            }
        });

        textView3.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!textView3.isSelected()) {
                    textView3.setSelected(true);
                    textView1.setSelected(false);
                    textView2.setSelected(false);
                    textView4.setSelected(false);
                    if (listener != null) {
                        listener.onSegmentViewClick(textView3, 2);
                    }
                }
            }
        });

        textView4.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!textView4.isSelected()) {
                    textView4.setSelected(true);
                    textView1.setSelected(false);
                    textView2.setSelected(false);
                    textView3.setSelected(false);
                    if (listener != null) {
                        listener.onSegmentViewClick(textView4, 3);
                    }
                }
            }
        });
    }

    public void setSegmentTextSize(int sp) {
        textView1.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        textView2.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        textView3.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        textView4.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    }

    /**
     * Null until setOnSegmentViewClickListener is called. Each setter call replaces the previous
     * listener.
     */
    private onSegmentViewClickListener listener;

    public void setOnSegmentViewClickListener(onSegmentViewClickListener listener) {
        this.listener = listener;
    }

    public interface onSegmentViewClickListener {
        void onSegmentViewClick(View v, int position);
    }

    /**
     * Any position outside 0–3 changes nothing.
     */
    public void setSegmentText(CharSequence string,int position){
        if(position == 0){
            textView1.setText(string);
        }
        if(position == 1){
            textView2.setText(string);
        }
        if(position == 2){
            textView3.setText(string);
        }
        if(position == 3){
            textView4.setText(string);
        }
    }
}
