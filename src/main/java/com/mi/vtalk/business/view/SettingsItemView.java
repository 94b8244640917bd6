/*
 * A settings row whose pressed look is made by swapping views. It inflates the settings_item
 * layout into itself and looks up the text view and the top and bottom views with their pressed
 * variants. A touch listener then switches between the normal and pressed sets, and the text
 * background colour, as a finger goes down and up.
 */
package com.mi.vtalk.business.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mi.vtalk.R;

public class SettingsItemView extends RelativeLayout {

    private View mRootView;

    private View top;

    private View bottom;

    private View topPressed;

    private View bottomPressed;

    private TextView itemText;

    /**
     * Only the attribute constructor exists, the one layout inflation uses, so the row is built
     * from XML or with explicit attributes.
     */
    public SettingsItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // With attachToRoot true, inflate returns this view itself, so mRootView is the row and
        // the listener below is set on it.
        mRootView = LayoutInflater.from(context).inflate(R.layout.settings_item,
                this, true);
        init(context);
    }

    private void init(final Context context) {
        itemText = (TextView)mRootView.findViewById(R.id.item_text);
        bottomPressed = mRootView.findViewById(R.id.item_bottom_pressed);
        topPressed = mRootView.findViewById(R.id.item_top_pressed);
        bottom = mRootView.findViewById(R.id.item_bottom);
        top = mRootView.findViewById(R.id.item_top);
        mRootView.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_DOWN, ACTION_UP and ACTION_CANCEL change the look; every other action
                // leaves the current state as it is.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    bottomPressed.setVisibility(View.VISIBLE);
                    topPressed.setVisibility(View.VISIBLE);
                    bottom.setVisibility(View.GONE);
                    top.setVisibility(View.GONE);
                    itemText.setBackgroundColor(context.getResources().getColor(
                            R.color.settings_item_press_color));
                }

                if (event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    bottomPressed.setVisibility(View.GONE);
                    topPressed.setVisibility(View.GONE);
                    bottom.setVisibility(View.VISIBLE);
                    top.setVisibility(View.VISIBLE);
                    itemText.setBackgroundColor(context.getResources().getColor(
                            R.color.color_white));
                }
                // Returning false leaves the event to the view's own touch and click handling
                // after the look has changed.
                return false;
            }
        });

    }
}
