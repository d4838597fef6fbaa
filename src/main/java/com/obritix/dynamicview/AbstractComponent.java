/*
 * Holds what every node of a built view tree shares: an id and a name filled in by subclasses, the
 * view once it is built, and layout options read at build time. Setters only store values and
 * never touch a view, so options must be set before building to show. The getters hand back the
 * stored arrays themselves.
 */
package com.obritix.dynamicview;

import android.view.View;

/**
 * Common part of every node: identifier, name, the Android view built for it, and the optional
 * visibility, size and margins that ViewsBuilder applies. Dimension and margins stay null until a
 * setter runs, so the builder can tell "unset" from an explicit value and fall back to its own
 * defaults.
 */
public abstract class AbstractComponent {
    //******Members******
    /**
     * Set by the subclass constructors. It becomes the id of the built view.
     */
    protected int identifier;
    /**
     * Set by the subclass constructors. A parent view uses it as the key of its search maps.
     */
    protected String name;
    /**
     * Null until ViewsBuilder has built this component.
     */
    private View view;
    /**
     * One of View.VISIBLE, View.INVISIBLE or View.GONE, applied when the view is built.
     */
    private int visibility = View.VISIBLE;
    /**
     * {width, height} in pixels or LayoutParams constants. A 0 entry lets the builder pick.
     */
    private int[] dimension;
    /**
     * {left, top, right, bottom} in pixels.
     */
    private int[] margins;


    //******GETTERS & SETTERS******
    public int getIdentifier() {
        return this.identifier;
    }

    public View getView() {
        return this.view;
    }

    /**
     * Called once the view exists; until then getView returns null.
     */
    public void setView(View view) {
        this.view = view;
    }

    public int getVisibility() {
        return this.visibility;
    }

    /**
     * Only stored: it is read when the view is built, so a view that already exists is not
     * changed.
     */
    public void setVisibility(int visibility) {
        this.visibility = visibility;
    }

    public int[] getDimension() {
        // Returns the stored array itself, so writing into it changes this component; null means
        // unset.
        return this.dimension;
    }

    public void setDimension(int width, int height) {
        // A new array each call, so an array handed out earlier by getDimension keeps its old
        // values.
        this.dimension = new int[]{width, height};
    }

    /**
     * The array is kept as given, like AbstractView.setRowPadding, and must hold {width, height}.
     * Null makes the dimension unset again.
     */
    public void setDimension(int[] dimension) {
        this.dimension = dimension;
    }

    /**
     * 0 while no dimension is set, the same value the builders read as "unset".
     */
    public int getWidth() {
        return this.dimension != null ? this.dimension[0] : 0;
    }

    public int getHeight() {
        return this.dimension != null ? this.dimension[1] : 0;
    }

    public int[] getMargins() {
        // Null until one of the setMargins overloads runs.
        return this.margins;
    }

    /**
     * Same margin on all four sides, e.g. 8 gives {8, 8, 8, 8}.
     */
    public void setMargins(int margin) {
        this.margins = new int[]{margin, margin, margin, margin};
    }

    public void setMargins(int left, int top, int right, int bottom) {
        this.margins = new int[]{left, top, right, bottom};
    }
}
