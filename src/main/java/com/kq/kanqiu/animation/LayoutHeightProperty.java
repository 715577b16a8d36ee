/*
 * Exposes a view's LayoutParams height as an Integer Property so property animators can animate
 * it: get reads the current params height, and set writes the value and requests a new layout.
 */
package com.kq.kanqiu.animation;

import android.util.Property;
import android.view.View;
import android.view.ViewGroup;

/**
 * Animatable property for a view's layout height.
 */

public class LayoutHeightProperty extends Property<View, Integer> {

    public LayoutHeightProperty(String name) {
        super(Integer.class, name);
    }

    @Override
    public void set(View targetView, Integer value) {
        setViewHeight(targetView, value);
    }

    @Override
    public Integer get(View object) {
        return getViewHeight(object);
    }


    /**
     * Returns the raw params value, which may be a negative constant such as MATCH_PARENT or
     * WRAP_CONTENT rather than pixels; the view must already have layout params.
     */
    public Integer getViewHeight(View view){
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        return layoutParams.height;

    }

    public void setViewHeight(View view,Integer value){
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.height=value;
        // Without requestLayout the new height would sit in the params while the view kept its old
        // size until some other layout pass.
        view.requestLayout();
    }

}
