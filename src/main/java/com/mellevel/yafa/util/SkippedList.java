/*
 * An ArrayList whose getSkipped reads index position minus skipNum, so with skipNum 2, position 5
 * reads index 3.
 */
package com.mellevel.yafa.util;

import java.util.ArrayList;

public class SkippedList<T> extends ArrayList<T> {

    private int skipNum;

    public T getSkipped(int position) {
        return super.get(position - skipNum);
    }

    public void setSkipNum(int skipNum) {
        this.skipNum = skipNum;
    }
}
