package app.res;

import com.ralrerix.android.R;

// View ids of the app's layouts.
public final class ResourceIds {
    public static final int dropDownTitle = R.id.dropDownTitle;
    public static final int dropDownDivider = R.id.dropDownDivider;
    public static final int dropDownArrow = R.id.dropDownArrow;

    public static final int fragment_panel = R.id.fragment_panel;
    public static final int fragment_container = R.id.fragment_container;
    public static final int progress_view = R.id.progress_view;
    public static final int title_text = R.id.title_text;
    public static final int subtitle_text = R.id.subtitle_text;
    public static final int status_text = R.id.status_text;
    public static final int bottom_container = R.id.bottom_container;
    public static final int top_spacer = R.id.top_spacer;
    public static final int notification_message = R.id.notification_message;
    public static final int notification_accept_button = R.id.notification_accept_button;
    public static final int notification_decline_button = R.id.notification_decline_button;
    public static final int username_input = R.id.username_input;
    public static final int password_input = R.id.password_input;
    public static final int login_button = R.id.login_button;
    public static final int cancel_button = R.id.cancel_button;
    public static final int fragmentContainer = R.id.fragmentContainer;
}
