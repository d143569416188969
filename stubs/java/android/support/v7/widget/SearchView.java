// Stand-in for the support library's SearchView (not served here): the framework SearchView, whose
// listener interfaces it inherits.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

public class SearchView extends android.widget.SearchView {
    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
