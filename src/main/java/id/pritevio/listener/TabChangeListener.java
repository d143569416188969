/*
 * Restyles the title of every tab on each change, taking the current tab from the TabHost rather
 * than from tabId.
 */
package id.pritevio.listener;

import android.graphics.Color;
import android.graphics.Typeface;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

/** Sets the current tab's title apart from the others: bold and dark, the rest plain and grey. */
public class TabChangeListener implements TabHost.OnTabChangeListener {
    private final TabHost tabHost;

    public TabChangeListener(TabHost tabHost) {
        this.tabHost = tabHost;
    }

    @Override
    public void onTabChanged(String tabId) {
        TabWidget tabs = tabHost.getTabWidget();
        // All titles are reset, not just the old and new tabs, so each change leaves one bold
        // title.
        for (int i = 0; i < tabs.getChildCount(); i++) {
            // Expects each tab view to hold a TextView with the id android.R.id.title; otherwise
            // title is null.
            TextView title = (TextView) tabs.getChildTabViewAt(i).findViewById(android.R.id.title);
            boolean current = i == tabHost.getCurrentTab();
            title.setTextColor(Color.parseColor(current ? "#222222" : "#999999"));
            title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        }
    }
}
