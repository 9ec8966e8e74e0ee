package app.res;

// Further compiled resource ids of the app, each named after its own value.
final public class AppResourceIdsExtra {
    /**
     * Starts above the largest AppResourceIds value, 2131690233, so the two ranges never overlap.
     */
    public static final int ID_2131755208 = 2131755208;
    public static final int ID_2131755232 = 2131755232;
    public static final int ID_2131755236 = 2131755236;

    public static final int ID_2131755577 = 2131755577;
}
