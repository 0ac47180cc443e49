package com.letv.shared.widget;

/**
 * Tells a list that draws dividers where to draw them.
 */
public interface DividerFilter {
    boolean topDividerEnabled();

    boolean bottomDividerEnabled();

    boolean dividerEnabled(int position);

    int leftDividerMargin(int position);

    int rightDividerMargin(int position);

    boolean forceDrawDivider(int position);
}
