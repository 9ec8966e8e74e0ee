package com.ralrerix.android.ui.view;

/**
 * A view that the display code can refresh or reset. Each view overrides the one it needs.
 */
public interface DisplayView {
    default void refresh() {
    }

    default void onReset() {
    }
}
