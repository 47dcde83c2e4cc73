// Stand-in for PageIndicatorView's AnimationType (com.rd): how the selected dot moves between pages.
package com.rd.animation;

public enum AnimationType {
    NONE,
    THIN_WORM
}
