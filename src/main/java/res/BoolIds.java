package res;

import com.ralrerix.android.R;

// Boolean resources of the app.
public final class BoolIds {
    public static final int confirm_config_url = R.bool.confirm_config_url;
    public static final int is_native_app = R.bool.is_native_app;
}
