/*
 * Builds the annotation screen from its host activity: the title text, and an image that
 * ImageCache loads using that title and the activity's image URI string. Back is handled by
 * finishing the host.
 */
package annotationui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ralrerix.android.R;
import com.ralrerix.android.ui.annotation.AnnotationActivity;

import common.ImageCache;

/**
 * Shows the screen's image under its title.
 */
public class AnnotationFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast only works when the host is AnnotationActivity; any other host throws
        // ClassCastException here before anything is inflated.
        AnnotationActivity activity = (AnnotationActivity) requireActivity();
        View view = inflater.inflate(R.layout.annotation_fragment, container, false);
        ((TextView) view.findViewById(R.id.annotation_title)).setText(activity.getTitleText());
        ((ImageView) view.findViewById(R.id.annotation_image)).setImageBitmap(
                ImageCache.load(activity.getTitleText(), activity.getImageUriString(), activity));
        return view;
    }

    /** Back closes the screen. */
    public void handleBackPress() {
        requireActivity().finish();
    }
}
