package res;

import com.ralrerix.android.R;

// Animations of the app.
public final class AnimIds {
    public static final int exit_animation = R.anim.exit_animation;
}
