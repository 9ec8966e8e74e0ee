/*
 * Supplies one inflated page per string in the welcome_pages array to a ViewPager inside a dialog.
 * Each page's button moves the pager forward by one page, and on the last page it dismisses the
 * dialog. The adapter adds and removes the page views in the pager's container itself, so the page
 * view also serves as the key object.
 */
package annotationui;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ralrerix.android.R;

/**
 * The welcome pages; each page's button turns to the next, the last one's closes the dialog.
 */
public class WelcomeAdapter extends PagerAdapter {

    private final Activity activity;
    private final ViewPager viewPager;
    private final Dialog dialog;
    /**
     * Read once in the constructor; getCount and the last-page test both use its length, so the
     * page count stays fixed for the adapter's life.
     */
    private final String[] pages;

    public WelcomeAdapter(Activity activity, ViewPager viewPager, Dialog dialog) {
        this.activity = activity;
        this.viewPager = viewPager;
        this.dialog = dialog;
        this.pages = activity.getResources().getStringArray(R.array.welcome_pages);
    }

    @Override
    public int getCount() {
        return pages.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = LayoutInflater.from(activity).inflate(R.layout.welcome_page, container, false);
        ((TextView) page.findViewById(R.id.welcome_text)).setText(pages[position]);
        Button button = page.findViewById(R.id.welcome_button);
        // With three pages only position 2 counts as last; with an empty array getCount is zero
        // and no page is ever built.
        boolean last = position == pages.length - 1;
        button.setText(last ? R.string.done : R.string.next);
        button.setOnClickListener(v -> {
            if (last) {
                dialog.dismiss();
            } else {
                viewPager.setCurrentItem(position + 1);
            }
        });
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
