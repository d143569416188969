/*
 * Binds rows as SimpleAdapter does, but hands each image value to Picasso as a URL instead of a
 * resource id.
 */
package id.pritevio.library;

import android.content.Context;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Map;

/**
 * A SimpleAdapter whose image values are URLs, loaded by Picasso.
 */
public class ProductAdapter extends SimpleAdapter {
    public ProductAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
                          String[] from, int[] to) {
        super(context, data, resource, from, to);
    }

    @Override
    public void setViewImage(ImageView view, String url) {
        // Picasso loads the image asynchronously into the view, using the view's own context.
        Picasso.with(view.getContext()).load(url).into(view);
    }
}
