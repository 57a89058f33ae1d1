/*
 * Lists the app's five tabs in declaration order, and gives each one the Android resource ids
 * needed to build it: a title string, an icon drawable, the id of its container view and the
 * layout inflated into it.
 */
package com.evrevo.yell;

public enum AppTab {
    BEST(R.string.best_tab, R.drawable.tab_icon_best, R.id.tab_best_container, R.layout.tab_best),
    CHECKIN(R.string.checkin_tab, R.drawable.tab_icon_checkin, R.id.tab_checkin_container, R.layout.tab_checkin),
    FORUM(R.string.forum_tab, R.drawable.tab_icon_forum, R.id.tab_forum_container, R.layout.tab_forum),
    FEED(R.string.feed_tab, R.drawable.tab_icon_feed, R.id.tab_feed_container, R.layout.tab_feed),
    PROFILE(R.string.profile_tab, R.drawable.tab_icon_profile, R.id.tab_profile_container, R.layout.tab_profile);

    public final int titleId;
    public final int drawableId;
    /**
     * A view id, unlike layoutId, which names a layout resource.
     */
    public final int containerId;
    public final int layoutId;

    private AppTab(int titleId0, int drawableId0, int containerId0, int layoutId0) {
        titleId = titleId0;
        drawableId = drawableId0;
        containerId = containerId0;
        layoutId = layoutId0;
    }
}
