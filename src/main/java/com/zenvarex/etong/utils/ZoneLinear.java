/*
 * Defines a LinearLayout for a home-page zone button with fields for icon, name and count views;
 * both constructors just hand their arguments to LinearLayout.
 */
package com.zenvarex.etong.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 首页专区按钮实现
 */
public class ZoneLinear extends LinearLayout {

    /**
     * 专区图标
     */
    private ImageView mImgIcon;

    /**
     * 专区名称
     */
    private TextView mTxtName;

    /**
     * 专区数量
     */
    private TextView mTxtCount;

    public ZoneLinear(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ZoneLinear(Context context) {
        super(context);
    }

}
