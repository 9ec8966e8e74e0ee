/*
 * Declares an empty final class with no fields or methods.
 */
package com.ralrerix.android.ui.view;

public final class ViewHelpers {}
