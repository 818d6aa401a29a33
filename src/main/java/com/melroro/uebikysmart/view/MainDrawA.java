/*
 * Settings that RoundProgressBar draws from. The caller fills the mutable color list through
 * getColorArray, and sets a progress value and a maximum, which defaults to 100.
 */
package com.melroro.uebikysmart.view;

import java.util.ArrayList;
import java.util.List;

/**
 * 圆环进度设置: 颜色(第一个为底环), 进度, 最大值
 */
public class MainDrawA {
    private final List<Integer> colorArray = new ArrayList<>();
    private int progress;
    private int max = 100;

    public List<Integer> getColorArray() {
        return colorArray;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
    }
}
