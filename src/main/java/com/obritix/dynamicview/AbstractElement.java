/*
 * Stores the settings of one display element: its kind, text and size, image, free content,
 * progress bar options, line limits and a click callback, with no layout logic of its own. setText
 * and setImageRes also raise the hasText and hasImage flags, which nothing here lowers again.
 * Enabled state is not kept in a field but read and written through the inherited getView(), so
 * those two calls need that view to be in place. onClick forwards to the stored action only while
 * the element is clickable.
 */
package com.obritix.dynamicview;

public class AbstractElement extends AbstractComponent {
    private enumElementType type;
    private String text;
    private float textSize;
    private Object imageResource;
    private boolean hasText;
    private boolean hasImage;
    private Object content;
    /**
     * Progress type starts as MEDIUM and clicks start enabled; every other field keeps the Java
     * default, so numLines is 0 and text is null until set.
     */
    private enumProgressBarType progressType = enumProgressBarType.MEDIUM;
    private int progressMax;
    private boolean isEllipsed;
    private int numLines;
    private boolean isClickable = true;
    private ClickAction onClickAction;

    public AbstractElement(enumElementType type, int id, String name) {
        this.type = type;
        this.identifier = id;
        this.name = name;
    }


    //******Public Methods******
    @Override
    public String toString() {
        return "element -> type: " + this.type + " - id: " + this.identifier + " - name: " + this.name;
    }

    public void onClick() {
        // Both checks must pass: a null action or setClickable(false) turns the call into a no-op,
        // with no error.
        if (this.isClickable && this.onClickAction != null) {
            this.onClickAction.onClick();
        }
    }


    //******Getters & Setters******
    public void setOnClickAction(ClickAction action) {
        this.onClickAction = action;
    }

    public boolean isClickable() {
        return this.isClickable;
    }

    public void setClickable(boolean clickable) {
        this.isClickable = clickable;
    }

    public boolean isEnabled() {
        return this.getView().isEnabled();
    }

    public void setEnabled(boolean enabled) {
        this.getView().setEnabled(enabled);
    }

    public enumElementType getType() {
        return this.type;
    }

    public String getText() {
        return this.text;
    }

    public void setText(Object text) {
        // Stores the string form, so setText(42) keeps "42"; a null argument throws
        // NullPointerException here, before hasText is set.
        this.text = text.toString();
        this.hasText = true;
    }

    public float getTextSize() {
        return this.textSize;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    public Object getContent() {
        return this.content;
    }

    public void setContent(Object content) {
        this.content = content;
    }

    public boolean hasText() {
        return this.hasText;
    }

    public boolean hasImage() {
        return this.hasImage;
    }

    public boolean isSingleLine() {
        return this.numLines == 1;
    }

    public void setSingleLine(boolean isSingleLine) {
        // False unsets only a single line, so a count set by setNumLines or setEllipsed stays.
        if (isSingleLine || this.numLines == 1) {
            // With numLines 1, false gives 0; with numLines 3, false leaves 3 and true gives 1.
            this.numLines = isSingleLine ? 1 : 0;
        }
    }

    public int getNumLines() {
        return this.numLines;
    }

    public void setNumLines(int lines) {
        this.numLines = lines;
    }

    public boolean isEllipsed() {
        return this.isEllipsed;
    }

    public void setEllipsed(int numLines) {
        // No setter clears the ellipsis flag, and the count overwrites any earlier one, so
        // setEllipsed(1) also makes isSingleLine true.
        this.isEllipsed = true;
        this.numLines = numLines;
    }

    public Object getImageRes() {
        return this.imageResource;
    }

    public void setImageRes(Object imageRes) {
        this.imageResource = imageRes;
        // hasImage turns true even when imageRes is null.
        this.hasImage = true;
    }

    public enumProgressBarType getProgressType() {
        return this.progressType;
    }

    public void setProgressType(enumProgressBarType progressType) {
        this.progressType = progressType;
    }

    public int getProgressMax() {
        return this.progressMax;
    }

    public void setProgressMax(int progressMax) {
        this.progressMax = progressMax;
    }

    public static abstract class ClickAction {
        public abstract void onClick();
    }


    //******Enumerations******
    public enum enumElementType {
        TEXT,
        IMAGE,
        BUTTON,
        PROGRESSBAR
    }

    public enum enumProgressBarType {
        SMALL,
        MEDIUM,
        LARGE,
        HORIZONTAL
    }

}
