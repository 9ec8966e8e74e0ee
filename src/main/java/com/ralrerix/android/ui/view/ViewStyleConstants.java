/*
 * Declares a final class with no members, so it defines no values.
 */
package com.ralrerix.android.ui.view;

public final class ViewStyleConstants {
}
