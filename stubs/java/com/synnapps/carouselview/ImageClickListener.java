// Stand-in for the carousel library's ImageClickListener (not served here): a tap on a page.
package com.synnapps.carouselview;

public interface ImageClickListener {
    void onClick(int position);
}
