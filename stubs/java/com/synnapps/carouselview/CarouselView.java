// Stand-in for the carousel library's CarouselView (not served here): a ViewFlipper that turns its
// pages by itself, one ImageView a page filled by the ImageListener; a tap reports the page shown.
package com.synnapps.carouselview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ViewFlipper;

public class CarouselView extends ViewFlipper {
    private int pageCount;
    private ImageClickListener imageClickListener;

    public CarouselView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFlipInterval(3500);
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public void setImageListener(ImageListener imageListener) {
        removeAllViews();
        for (int i = 0; i < pageCount; i++) {
            ImageView page = new ImageView(getContext());
            page.setScaleType(ImageView.ScaleType.CENTER_CROP);
            page.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (imageClickListener != null) {
                        imageClickListener.onClick(getDisplayedChild());
                    }
                }
            });
            addView(page, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            imageListener.setImageForPosition(i, page);
        }
        startFlipping();
    }

    public void setImageClickListener(ImageClickListener imageClickListener) {
        this.imageClickListener = imageClickListener;
    }
}
