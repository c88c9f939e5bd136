/*
 * A ViewPager subclass that adds nothing but the constructor layout inflation calls with XML
 * attributes.
 */
package com.selnetec.bimlibrary;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/** ViewPager type of BimActivity.viewPagerExtends*/
public class touchEvents extends ViewPager {

    public touchEvents(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
