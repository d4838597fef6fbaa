/*
 * Builds a tree of views in which each view holds child views and display elements in two ways:
 * ordered lists that are also indexed by name, and four directional slots (left, up, right, down)
 * for both views and elements. Layout hints sit beside them: a preferred disposition, a row and
 * column count for tables, per-side row padding and horizontal or vertical fill flags. getAllViews
 * and getAllElements walk the tree by recursing only into list children, gathering the directional
 * slots of every node they reach. hasViews turns true on any addView or directional view setter
 * and is never reset.
 */
package com.obritix.dynamicview;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AbstractView extends AbstractComponent {
    //******Members******
    private HashMap<String, AbstractView> viewMap;
    private List<AbstractView> viewList;
    private boolean hasViews;
    private HashMap<String, AbstractElement> elementMap;
    private List<AbstractElement> elementList;
    private AbstractView upView;
    private AbstractView rightView;
    private AbstractView downView;
    private AbstractView leftView;
    private AbstractElement upElement;
    private AbstractElement rightElement;
    private AbstractElement downElement;
    private AbstractElement leftElement;
    private enumDisposition preferredDisposition;
    /**
     * Two entries, rows then columns, both 0 until setTableDisposition; the getter returns this
     * same array, so writes by a caller change the view.
     */
    private int[] tableDisposition;
    /**
     * Stays null until a setRowPadding call, so readers of getRowPadding must handle null.
     */
    private int[] rowPadding;
    private boolean filledHorizontal;
    private boolean filledVertical;


    //******Constructors******
    /**
     * Creates a view with an UNDEFINED disposition.
     */
    public AbstractView(int id, String name) {
        // Every collection starts empty and the padding stays unset; the overloaded constructor
        // reuses this one and only replaces the disposition.
        this.identifier = id;
        this.name = name;
        this.viewList = new ArrayList<>();
        this.viewMap = new HashMap<>();
        this.elementList = new ArrayList<>();
        this.elementMap = new HashMap<>();
        this.hasViews = false;
        this.filledHorizontal = false;
        this.filledVertical = false;
        this.preferredDisposition = enumDisposition.UNDEFINED;
        this.tableDisposition = new int[2];
        this.rowPadding = null;
    }

    public AbstractView(enumDisposition disposition, int id, String name) {
        this(id, name);
        this.preferredDisposition = disposition;
    }


    //******Public Methods******
    @Override
    public String toString() {
        return "view -> disposition: " + this.preferredDisposition + " - id: " + this.identifier + " - name: " + this.name;
    }

    public int getViewCount() {
        // Counts only views added through addView; the four directional views are not included,
        // and likewise getElementCount ignores directional elements.
        return this.viewList.size();
    }

    public int getElementCount() {
        return this.elementList.size();
    }


    //******GETTERS & SETTERS******
    public boolean getHasViews() {
        return this.hasViews;
    }

    public List<AbstractView> getViewList() {
        return this.viewList;
    }

    public AbstractView getLeftView() {
        return this.leftView;
    }

    public AbstractView getUpView() {
        return this.upView;
    }

    public AbstractView getRightView() {
        return this.rightView;
    }

    public AbstractView getDownView() {
        return this.downView;
    }

    public ArrayList<AbstractView> getAllViews() {
        // Result order is left, up, right, down for this node, then each list child's own result
        // in insertion order; the list children themselves and anything below a directional view
        // are not part of it. Example: a node with a left view and one list child whose only link
        // is a down view yields [left, down].
        ArrayList<AbstractView> viewArrayList = new ArrayList<>();
        if (this.leftView != null) {
            viewArrayList.add(this.leftView);
        }
        if (this.upView != null) {
            viewArrayList.add(this.upView);
        }
        if (this.rightView != null) {
            viewArrayList.add(this.rightView);
        }
        if (this.downView != null) {
            viewArrayList.add(this.downView);
        }
        for (AbstractView v : this.viewList) {
            ArrayList<AbstractView> result = v.getAllViews();
            for (AbstractView vv : result) {
                viewArrayList.add(vv);
            }
        }
        return viewArrayList;
    }

    public void setLeftView(AbstractView leftView) {
        this.leftView = leftView;
        this.hasViews = true;
    }

    public void setUpView(AbstractView upView) {
        this.upView = upView;
        this.hasViews = true;
    }

    public void setRightView(AbstractView rightView) {
        this.rightView = rightView;
        this.hasViews = true;
    }

    public void setDownView(AbstractView downView) {
        this.downView = downView;
        this.hasViews = true;
    }

    public List<AbstractElement> getElementList() {
        return this.elementList;
    }

    public AbstractElement getLeftElement() {
        return this.leftElement;
    }

    public AbstractElement getUpElement() {
        return this.upElement;
    }

    public AbstractElement getRightElement() {
        return this.rightElement;
    }

    public AbstractElement getDownElement() {
        return this.downElement;
    }

    public ArrayList<AbstractElement> getAllElements() {
        // Order is the directional elements that are set, then list elements in insertion order,
        // then each list child's result; elements held by directional views are not reached.
        ArrayList<AbstractElement> elementArrayList = new ArrayList<>();
        if (this.leftElement != null) {
            elementArrayList.add(this.leftElement);
        }
        if (this.upElement != null) {
            elementArrayList.add(this.upElement);
        }
        if (this.rightElement != null) {
            elementArrayList.add(this.rightElement);
        }
        if (this.downElement != null) {
            elementArrayList.add(this.downElement);
        }
        for (AbstractElement e : this.elementList) {
            elementArrayList.add(e);
        }
        for (AbstractView v : this.viewList) {
            ArrayList<AbstractElement> result = v.getAllElements();
            for (AbstractElement ee : result) {
                elementArrayList.add(ee);
            }
        }
        return elementArrayList;
    }

    public void setLeftElement(AbstractElement leftElement) {
        // Unlike the view setters, the element setters leave hasViews untouched.
        this.leftElement = leftElement;
    }

    public void setUpElement(AbstractElement upElement) {
        this.upElement = upElement;
    }

    public void setRightElement(AbstractElement rightElement) {
        this.rightElement = rightElement;
    }

    public void setDownElement(AbstractElement downElement) {
        this.downElement = downElement;
    }

    public enumDisposition getPreferredDisposition() {
        return this.preferredDisposition;
    }

    public void setPreferredDisposition(enumDisposition preferredDisposition) {
        this.preferredDisposition = preferredDisposition;
    }

    public AbstractView addView(AbstractView view) {
        this.viewList.add(view);
        // The list keeps every added view while the map keeps one per name, so adding two views
        // named "a" gives getViewCount 2 and searchView("a") returns the second.
        this.viewMap.put(view.name, view);
        this.hasViews = true;
        return view;
    }

    public AbstractView searchView(String name) {
        // Looks up only direct list children; views in directional slots or deeper levels are not
        // found, and an unknown name gives null.
        return this.viewMap.get(name);
    }

    public AbstractElement addElement(AbstractElement element) {
        this.elementList.add(element);
        // Same rule as addView: a repeated name replaces the map entry but leaves both elements in
        // the list.
        this.elementMap.put(element.name, element);
        return element;
    }

    public AbstractElement searchElement(String name) {
        return this.elementMap.get(name);
    }

    public boolean isFilledHorizontal() {
        return filledHorizontal;
    }

    public boolean isFilledVertical() {
        return filledVertical;
    }

    public void setFilled(boolean filledHorizontal, boolean filledVertical) {
        this.filledHorizontal = filledHorizontal;
        this.filledVertical = filledVertical;
    }

    public void setFilledHorizontal(boolean filledHorizontal) {
        this.filledHorizontal = filledHorizontal;
    }

    public void setFilledVertical(boolean filledVertical) {
        this.filledVertical = filledVertical;
    }

    public int[] getTableDisposition() {
        return this.tableDisposition;
    }

    public void setTableDisposition(int row, int columns) {
        // Writes into the existing array rather than replacing it, so an array fetched earlier
        // through getTableDisposition sees the new values.
        this.tableDisposition[0] = row;
        this.tableDisposition[1] = columns;
    }

    public int[] getRowPadding() {
        return this.rowPadding;
    }

    public void setRowPadding(int[] padding) {
        // Keeps the caller's array reference itself, so later changes to that array show through
        // getRowPadding.
        this.rowPadding = padding;
    }

    public void setRowPadding(int padding) {
        // One value fills all four entries, so setRowPadding(8) stores {8, 8, 8, 8}.
        this.rowPadding = new int[]{padding, padding, padding, padding};
    }


    public enum enumDisposition {
        DIRECTIONAL,
        LINEAR_HORIZONTAL,
        LINEAR_VERTICAL,
        TABLE,
        UNDEFINED
    }
}
