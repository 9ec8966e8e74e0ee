/*
 * Re-exposes the DropDownHeader styleable: the attribute array, then the index of each attribute
 * within it.
 */
package res;

import com.ralrerix.android.R;

// Styleable attributes of the app's views.
public final class ResourceStyleables {
    /**
     * Pass this array to obtainStyledAttributes. The other constants are indexes into the
     * TypedArray it returns, not attribute ids.
     */
    public static final int[] dropDownHeaderStyleable = R.styleable.DropDownHeader;
    public static final int titleAttr = R.styleable.DropDownHeader_headerTitle;
    public static final int textSizeAttr = R.styleable.DropDownHeader_headerTextSize;
    public static final int normalColorAttr = R.styleable.DropDownHeader_normalColor;
    public static final int secondColorAttr = R.styleable.DropDownHeader_secondColor;
    public static final int spinColorAttr = R.styleable.DropDownHeader_spinColor;
    public static final int showDividerAttr = R.styleable.DropDownHeader_showDivider;
    public static final int showArrowAttr = R.styleable.DropDownHeader_showArrow;
}
