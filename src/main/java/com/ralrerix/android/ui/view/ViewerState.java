/*
 * Holds layout parameters plus a start and end index, both -1 until set.
 */
package com.ralrerix.android.ui.view;

public class ViewerState {
    public InstructionParams layoutInfo;
    public int startIndex;
    public int endIndex;

    public ViewerState() {
        layoutInfo = new InstructionParams();
        startIndex = -1;
        endIndex = -1;
    }
}
