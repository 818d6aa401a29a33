/*
 * Click callback for adapter items, with one overload that also carries an inner item position.
 */
package com.melroro.main.adapter;

import android.view.View;

public interface PositionInterface {
    //item之间的点击
    void onMyClick(View view, int position);

    //item 点击事件
    void onMyClick(View view, int position, int itemPosition);
}
