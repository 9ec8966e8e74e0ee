package app.res;

import com.ralrerix.android.R;

// View ids of the app's layouts.
public final class ResourceIds {
    public static final int dropDownTitle = R.id.dropDownTitle;
    public static final int dropDownDivider = R.id.dropDownDivider;
    public static final int dropDownArrow = R.id.dropDownArrow;
}
