/*
 * An empty final class in this package, with no members.
 */
package com.ralrerix.android.ui.view;

public final class LayoutConstants
{
}
