/*
 * Inflates the list_group layout into itself as a list group header and exposes its title text and
 * divider line for callers to fill in.
 */
package com.mi.vtalk.business.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mi.vtalk.R;

public class FirstIndexGroupView extends RelativeLayout {
    static final String TAG = "FirstIndexGroupView";

    public TextView firstLetterIndex;
    public View indexLine;

    public FirstIndexGroupView(Context context) {
        this(context, null);
    }

    public FirstIndexGroupView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Both shorter constructors end here with null attributes and style 0, so each instance
     * inflates the layout exactly once.
     */
    public FirstIndexGroupView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater.from(context).inflate(R.layout.list_group, this);
        firstLetterIndex = (TextView)findViewById(R.id.group_title);
        indexLine = findViewById(R.id.divide_line);
    }
}
