package app.res;

import com.ralrerix.android.R;

// Array resources of the app.
public final class ArrayResources {
    public static final int urlWhitelist = R.array.urlWhitelist;
}
