// Stand-in for the design library's NavigationView (not served here): shows the header layout and a
// row for each visible item of the menu, both named in the layout (app:headerLayout, app:menu), and
// reports a tapped row's item. Rows follow visibility changes made through getMenu(), of which the
// framework menu tells its presenters.
package android.support.design.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class NavigationView extends LinearLayout {
    private final Menu menu;
    private View headerView;
    private OnNavigationItemSelectedListener listener;
    /** Held here: the menu keeps its presenters by weak reference. */
    private Object menuPresenter;

    public interface OnNavigationItemSelectedListener {
        boolean onNavigationItemSelected(MenuItem item);
    }

    public NavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        menu = new PopupMenu(context, this).getMenu();
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            int resource = attrs.getAttributeResourceValue(i, 0);
            if (attrs.getAttributeName(i).equals("headerLayout")) {
                headerView = LayoutInflater.from(context).inflate(resource, this, false);
                addView(headerView);
            } else if (attrs.getAttributeName(i).equals("menu")) {
                new MenuInflater(context).inflate(resource, menu);
            }
        }
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            TextView row = (TextView) LayoutInflater.from(context)
                    .inflate(android.R.layout.simple_list_item_1, this, false);
            row.setText(item.getTitle());
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // The listener's answer is ignored here. The design library marks the item
                        // checked when the listener returns true.
                        listener.onNavigationItemSelected(item);
                    }
                }
            });
            addView(row);
        }
        showVisibleItems();
        // The menu tells its presenters of each change: one that shows the visible items again.
        try {
            Class<?> presenterType = Class.forName("com.android.internal.view.menu.MenuPresenter");
            menuPresenter = Proxy.newProxyInstance(presenterType.getClassLoader(), new Class<?>[] { presenterType },
                    new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) {
                            if (method.getName().equals("updateMenuView")) {
                                showVisibleItems();
                            }
                            return method.getName().equals("equals") ? (Object) (proxy == args[0])
                                    : method.getReturnType() == boolean.class ? (Object) false
                                    : method.getReturnType() == int.class ? (Object) 0 : null;
                        }
                    });
            menu.getClass().getMethod("addMenuPresenter", presenterType).invoke(menu, menuPresenter);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Shows the rows of the visible items only. */
    private void showVisibleItems() {
        int first = getChildCount() - menu.size();
        for (int i = 0; i < menu.size(); i++) {
            View row = getChildAt(first + i);
            row.setVisibility(menu.getItem(i).isVisible() ? VISIBLE : GONE);
        }
    }

    public Menu getMenu() {
        return menu;
    }

    /**
     * The index is ignored here, so this always gives the one header. The design library gives the
     * header at that index, or null past the last one.
     */
    public View getHeaderView(int index) {
        return headerView;
    }

    public void setNavigationItemSelectedListener(OnNavigationItemSelectedListener listener) {
        this.listener = listener;
    }
}
