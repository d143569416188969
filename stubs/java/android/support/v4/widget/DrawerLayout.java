// Stand-in for the support library's DrawerLayout (not served here): a FrameLayout whose child with
// layout_gravity start is the drawer, hidden until opened and drawn over the content.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class DrawerLayout extends FrameLayout {
    private final List<DrawerListener> listeners = new ArrayList<>();

    /**
     * Only two callbacks exist here, while the library's DrawerListener also declares
     * onDrawerSlide and onDrawerStateChanged.
     */
    public interface DrawerListener {
        void onDrawerOpened(View drawerView);

        void onDrawerClosed(View drawerView);
    }

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        findDrawer(Gravity.START).setVisibility(GONE);
    }

    private View findDrawer(int gravity) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int childGravity = ((LayoutParams) child.getLayoutParams()).gravity;
            if (childGravity != LayoutParams.UNSPECIFIED_GRAVITY && (childGravity & gravity) == gravity) {
                return child;
            }
        }
        return null;
    }

    public void addDrawerListener(DrawerListener listener) {
        listeners.add(listener);
    }

    public boolean isDrawerOpen(int gravity) {
        return findDrawer(gravity).getVisibility() == VISIBLE;
    }

    /**
     * Shows the drawer at once and calls the listeners straight away, whereas the library slides
     * the drawer open by animation.
     */
    public void openDrawer(int gravity) {
        View drawer = findDrawer(gravity);
        drawer.setVisibility(VISIBLE);
        for (DrawerListener listener : listeners) {
            listener.onDrawerOpened(drawer);
        }
    }

    public void closeDrawer(int gravity) {
        View drawer = findDrawer(gravity);
        drawer.setVisibility(GONE);
        for (DrawerListener listener : listeners) {
            listener.onDrawerClosed(drawer);
        }
    }
}
