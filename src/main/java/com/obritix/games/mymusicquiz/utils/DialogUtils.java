/*
 * Builds popup dialogs as PopupWindow objects and shows them over the current activity's decor
 * view. The static factories inflate an alert or a progress layout, style the title, description
 * and buttons with the shared typeface and an optional base text size, and store those views in a
 * window object; createDialog instead leaves the layout to setContentView. Callers then chain
 * setters, each of which returns the same object, and finish with show or showAtLocation, the step
 * that creates the PopupWindow. Until that call popupWindow is null, so dismiss needs a prior
 * show, while isShowing and interceptCancel check for null.
 */
package com.obritix.games.mymusicquiz.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obritix.games.mymusicquiz.R;
import com.obritix.games.mymusicquiz.activities.BaseActivity;

public class DialogUtils {

    /**
     * Callback for button clicks and for cancel; it receives the dialog, so it can dismiss or
     * change it.
     */
    public static abstract class DialogAction {
        public abstract void doAction(PopupDialogWindow w);
    }

    /**
     * Base window holding the inflated view and the title, description and button views taken from
     * it. popupView must be set, by setContentView or a factory, before any lookup, setter or show
     * call.
     */
    public static class PopupDialogWindow {

        protected PopupWindow popupWindow;
        protected View popupView;
        protected TextView titleView;
        protected TextView descriptionView;
        protected Button buttonView;
        /**
         * Base text size in sp; -1 keeps the sizes given by the layout. The title gets twice this
         * and buttons 1.5 times, truncated: for 13 the title is 26 and a button is (int)19.5 = 19.
         */
        protected int textDim;
        /**
         * Read only by interceptCancel; a window is not cancelable unless setCancelable(true) is
         * called.
         */
        protected boolean isCancelable = false;
        protected DialogAction cancelAction = null;

        public TextView getTitleView() {
            return titleView;
        }

        public TextView getDescriptionView() {
            return descriptionView;
        }

        /**
         * Non-empty text shows the title, bold when a shared typeface exists. Null or empty text
         * hides both the title and the separator view in popupView. A later non-empty call makes
         * the title visible again but leaves the separator as it is. titleView is assigned by the
         * alert and progress factories; createDialog leaves it unset.
         */
        public PopupDialogWindow setTitle(CharSequence t) {

            if (t != null && t.length() > 0) {

                titleView.setText(t);

                if (BaseActivity.getMyTypeface() != null) {
                    titleView.setTypeface(BaseActivity.getMyTypeface(), Typeface.BOLD);
                }

                if (textDim != -1) {
                    titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textDim * 2);
                }

                titleView.setVisibility(View.VISIBLE);

            } else {
                titleView.setVisibility(View.GONE);
                popupView.findViewById(R.id.separator).setVisibility(View.GONE);
            }

            return this;
        }

        /**
         * Unlike setTitle, any text is accepted and shown, and textDim is not applied here; the
         * size was set by the factory.
         */
        public PopupDialogWindow setDescription(CharSequence d) {

            descriptionView.setText(d);

            if (BaseActivity.getMyTypeface() != null) {
                descriptionView.setTypeface(BaseActivity.getMyTypeface());
            }

            return this;
        }

        /**
         * Inflated with a null parent, so the root has no parent to resolve its XML layout params
         * against; the window size comes from showAtLocation's w and h instead. Views already
         * stored in fields still refer to the earlier layout.
         */
        public PopupDialogWindow setContentView(int layoutResID) {

            LayoutInflater inflater = (LayoutInflater) BaseActivity.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            popupView = inflater.inflate(layoutResID, null);

            return this;
        }

        public View findViewById(int id) {
            return popupView.findViewById(id);
        }

        /**
         * Acts only when the id resolves to a Button; otherwise nothing changes and buttonView
         * keeps its previous value. On each click the action receives this window.
         */
        public PopupDialogWindow setButton(int resID, final DialogAction a) {

            View v = findViewById(resID);
            if (v != null && v instanceof Button) {

                buttonView = (Button) v;

                if (BaseActivity.getMyTypeface() != null) {
                    buttonView.setTypeface(BaseActivity.getMyTypeface());
                }

                buttonView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        a.doAction(PopupDialogWindow.this);
                    }
                });
            }

            return this;
        }

        public Button getButtonView() {
            return buttonView;
        }

        public PopupDialogWindow setCancelable(boolean cancelable) {
            this.isCancelable = cancelable;
            return this;
        }

        public PopupDialogWindow setOnCancelAction(DialogAction a) {
            this.cancelAction = a;
            return this;
        }

        /**
         * Returns true only when it consumed the cancel: the window must be cancelable, created
         * and showing. A set cancel action runs instead of dismiss, so that action must call
         * dismiss itself if the window should close. Otherwise false, leaving the caller to handle
         * it.
         */
        public boolean interceptCancel() {

            if (isCancelable && popupWindow != null && popupWindow.isShowing()) {
                if (cancelAction != null) {
                    cancelAction.doAction(this);
                } else {
                    dismiss();
                }
                return true;
            }

            return false;
        }

        /**
         * Position codes: 1 center, 2 top, 3 top center, 4 bottom, 5 bottom center.
         */
        public void showAtLocation(int location, int animation, int w, int h, long delay) {

            // A non-positive w or h means wrap content, e.g. show(0, 400) gives a wrap-content
            // width and a height of 400 px.
            int dimW = (w > 0 ? w : WindowManager.LayoutParams.WRAP_CONTENT);
            int dimH = (h > 0 ? h : WindowManager.LayoutParams.WRAP_CONTENT);

            // A new PopupWindow is made on every call, so the field refers to the latest one and
            // dismiss and isShowing act only on it.
            popupWindow = new PopupWindow(popupView, dimW, dimH);

            // An explicit animation style above 0 is kept; otherwise the style follows the
            // location code, with 1 and any unknown code using the center animation.
            if (animation <= 0) {
                switch (location) {
                    case 2:
                        animation = R.style.MessageTopAnimation;
                        break;
                    case 4:
                        animation = R.style.MessageBottomAnimation;
                        break;
                    case 3:
                        animation = R.style.MessageTopCenterAnimation;
                        break;
                    case 5:
                        animation = R.style.MessageBottomCenterAnimation;
                        break;
                    default:
                        animation = R.style.MessageCenterAnimation;
                        break;
                }
            }

            popupWindow.setAnimationStyle(animation);

            // Only codes 2 and 4 change gravity. Codes 3 and 5 differ from 1 only in their
            // animation: location 5 gets the bottom-center animation but is still placed at
            // Gravity.CENTER.
            int gravity = Gravity.CENTER;

            switch (location) {
                case 2:
                    gravity = Gravity.TOP;
                    break;
                case 4:
                    gravity = Gravity.BOTTOM;
                    break;
            }

            final int g = gravity;

            // With a positive delay the show runs later through BaseActivity's generic runner. The
            // callback reads the popupWindow field when it runs, so a second showAtLocation before
            // then makes it show the newer window. The anchor is the decor view of whatever
            // activity BaseActivity returns at that moment, at offset 0,0.
            if (delay > 0) {
                BaseActivity.startGenericRunner(new BaseActivity.CallBackAction() {
                    public void doAction(Object... args) {
                        popupWindow.showAtLocation(BaseActivity.getActivityContext().getWindow().getDecorView(), g, 0, 0);
                    }
                }, delay);
            } else {
                popupWindow.showAtLocation(BaseActivity.getActivityContext().getWindow().getDecorView(), g, 0, 0);
            }
        }

        /**
         * These overloads fill in defaults: animation 0 picks the location's style, size 0 wraps
         * content, delay 0 shows at once; show always uses location 1, the center.
         */
        public void showAtLocation(int location, int w, int h, long delay) {
            showAtLocation(location, 0, w, h, delay);
        }

        public void showAtLocation(int location, int w, int h) {
            showAtLocation(location, 0, w, h, 0);
        }

        public void showAtLocation(int location, long delay) {
            showAtLocation(location, 0, 0, 0, delay);
        }

        public void showAtLocation(int location) {
            showAtLocation(location, 0, 0, 0, 0);
        }

        public void show(int w, int h, long delay) {
            showAtLocation(1, 0, w, h, delay);
        }

        public void show(int w, int h) {
            showAtLocation(1, 0, w, h, 0);
        }

        public void show(long delay) {
            showAtLocation(1, 0, 0, 0, delay);
        }

        public void show() {
            showAtLocation(1, 0, 0, 0, 0);
        }

        public boolean isShowing() {

            if (popupWindow != null) {
                return popupWindow.isShowing();
            }

            return false;
        }

        /**
         * Needs a prior show, since popupWindow stays null until showAtLocation runs.
         */
        public void dismiss() {
            popupWindow.dismiss();
        }
    }

    /**
     * Alert window filled by createAlertDialog, which sets positiveButton; negativeButton is
     * looked up from popupView only when first needed.
     */
    public static class PopupAlertDialogWindow extends PopupDialogWindow {

        protected Button positiveButton;
        protected Button negativeButton;

        /**
         * These overrides only narrow the return type so that chains keep the alert methods; the
         * casts hold because super returns this.
         */
        @Override
        public PopupAlertDialogWindow setTitle(CharSequence t) {
            return (PopupAlertDialogWindow) super.setTitle(t);
        }

        @Override
        public PopupAlertDialogWindow setDescription(CharSequence d) {
            return (PopupAlertDialogWindow) super.setDescription(d);
        }

        @Override
        public PopupAlertDialogWindow setCancelable(boolean cancelable) {
            return (PopupAlertDialogWindow) super.setCancelable(cancelable);
        }

        public View getContainer() {
            return popupView.findViewById(R.id.container);
        }

        /**
         * Non-empty text replaces the label. A non-null action replaces the listener, including
         * the default dismiss listener set by createAlertDialog, so the new action must dismiss
         * the window itself if it should close. Null arguments keep what is already there.
         */
        public PopupAlertDialogWindow setPositiveButton(CharSequence t, final DialogAction a) {

            if (t != null && t.length() > 0) {
                positiveButton.setText(t);
            }

            if (a != null) {
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        a.doAction(PopupAlertDialogWindow.this);
                    }
                });
            }

            return this;
        }

        public PopupAlertDialogWindow setPositiveButton(CharSequence t) {
            return setPositiveButton(t, null);
        }

        public PopupAlertDialogWindow setPositiveButton(final DialogAction a) {
            return setPositiveButton(null, a);
        }

        public Button getPositiveButton(){
            return positiveButton;
        }

        /**
         * Looks the button up on the first call and caches it; unlike setNegativeButton, it does
         * not style it or make it visible.
         */
        public Button getNegativeButton(){

            if (negativeButton==null){
                negativeButton = (Button) popupView.findViewById(R.id.alert_button_negative);
            }

            return negativeButton;
        }

        /**
         * Every call replaces the click listener. The listener calls a directly on each
         * click.
         */
        public PopupAlertDialogWindow setNegativeButton(CharSequence t, final DialogAction a) {

            // Looks the view up again on every call and styles it like the positive button from
            // the typeface and textDim before setting its text, listener and visibility.
            negativeButton = (Button) popupView.findViewById(R.id.alert_button_negative);
            if (BaseActivity.getMyTypeface() != null) {
                negativeButton.setTypeface(BaseActivity.getMyTypeface());
            }

            if (textDim != -1) {
                negativeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, (int) (textDim * 1.5f));
            }

            if (t != null && t.length() > 0) {
                negativeButton.setText(t);
            }

            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    a.doAction(PopupAlertDialogWindow.this);
                }
            });

            negativeButton.setVisibility(View.VISIBLE);

            return this;
        }

        public PopupAlertDialogWindow setNegativeButton(final DialogAction a) {
            return setNegativeButton(null, a);
        }

    }

    /**
     * Progress window filled by createProgressDialog, which sets progressbar; the single button is
     * looked up by getButton or setButton.
     */
    public static class PopupProgressDialogWindow extends PopupDialogWindow {

        protected ProgressBar progressbar;
        protected Button button;

        @Override
        public PopupProgressDialogWindow setTitle(CharSequence t) {
            return (PopupProgressDialogWindow) super.setTitle(t);
        }

        @Override
        public PopupProgressDialogWindow setDescription(CharSequence d) {
            return (PopupProgressDialogWindow) super.setDescription(d);
        }

        @Override
        public PopupProgressDialogWindow setCancelable(boolean cancelable) {
            return (PopupProgressDialogWindow) super.setCancelable(cancelable);
        }

        public View getContainer(){
            return popupView.findViewById(R.id.container);
        }

        public Button getButton(){

            if (button==null){
                button = (Button) popupView.findViewById(R.id.progress_button);
            }

            return button;
        }

        public PopupProgressDialogWindow hideButton(){
            // getButton does the lookup, so this works before setButton has been called.
            getButton().setVisibility(View.GONE);
            return this;
        }

        /**
         * Looks the button up on each call. A null action keeps any existing listener, and the
         * button is always made visible. Unlike the alert buttons, its size is not taken from
         * textDim.
         */
        public PopupProgressDialogWindow setButton(CharSequence t, final DialogAction a) {

            button = (Button) popupView.findViewById(R.id.progress_button);

            if (t != null && t.length() > 0) {
                button.setText(t);
            }

            if (a != null){
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        a.doAction(PopupProgressDialogWindow.this);
                    }
                });
            }

            if (BaseActivity.getMyTypeface() != null) {
                button.setTypeface(BaseActivity.getMyTypeface());
            }

            button.setVisibility(View.VISIBLE);

            return this;
        }

        /**
         * Both positive-button methods forward to setButton, so the progress window has just the
         * one button.
         */
        public PopupProgressDialogWindow setPositiveButton(CharSequence t) {
            return setButton(t,null);
        }

        public PopupProgressDialogWindow setPositiveButton(final DialogAction a){
            return setButton(null, a);
        }

        public ProgressBar getProgressbar(){
            return progressbar;
        }

        public PopupProgressDialogWindow hideProgressBar(){
            progressbar.setVisibility(View.GONE);
            return this;
        }

        /**
         * Views go into the custom_body group of the layout, sized there by params; removeView
         * takes the same view out of that group again.
         */
        public PopupProgressDialogWindow addView(View view, ViewGroup.LayoutParams params){

            ViewGroup container = (ViewGroup) popupView.findViewById(R.id.custom_body);
            container.addView(view, params);

            return this;
        }

        public PopupProgressDialogWindow removeView(View view){
            ViewGroup container = (ViewGroup) popupView.findViewById(R.id.custom_body);
            container.removeView(view);

            return this;
        }

    }

    /**
     * generic dialog
     */
    public static PopupDialogWindow createDialog(int layout){

        // A non-positive layout leaves popupView null, so setContentView must be called before any
        // view lookup or show.
        PopupDialogWindow d = new PopupDialogWindow();

        if (layout>0){
            d.setContentView(layout);
        }

        return d;
    }

    public static PopupDialogWindow createDialog(){
        return new PopupDialogWindow();
    }

    /**
     * basic alert dialog
     */
    @SuppressLint("InflateParams")
    public static PopupAlertDialogWindow createAlertDialog(CharSequence title, CharSequence description, CharSequence buttonText, int textDim, int iconResourceId, int iconDimension){

        final PopupAlertDialogWindow popupAlertDialog = new PopupAlertDialogWindow();

        // Set before the views are styled below, and read again later by setTitle and
        // setNegativeButton.
        popupAlertDialog.textDim = textDim;

        LayoutInflater inflater = (LayoutInflater) BaseActivity.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View pview = inflater.inflate(R.layout.alert_dialog, null);

        //title
        TextView tView = (TextView) pview.findViewById(R.id.alert_title);

        if (title!=null && title.length()>0){

            tView.setText(title);

            tView.setTypeface(BaseActivity.getMyTypeface(), Typeface.BOLD);

            if (textDim != -1){
                tView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textDim*2);
            }


        } else {

            tView.setVisibility(View.GONE);
            pview.findViewById(R.id.separator).setVisibility(View.GONE);
        }

        // The icon is drawn only for an id above 0, so the -1 passed by the overloads skips it. A
        // non-positive iconDimension is derived from the screen width: a quarter and a half on
        // phones, an eighth on tablets, e.g. 1080 px gives (int)240.0 = 240 on a phone and 135 on
        // a tablet.
        if (iconResourceId>0){

            if (iconDimension<=0){

                if (!BaseActivity.isTablet()){
                    iconDimension = (int)(BaseActivity.getScreenWidth()/4.5f);
                } else {
                    iconDimension = (int)(BaseActivity.getScreenWidth()/8f);
                }
            }

            Drawable d = GraphicUtils.getDrawableFromResource(iconResourceId, iconDimension);
            tView.setCompoundDrawables(d,null,null,null);
            // The icon sits left of the title text; the negative padding of the same size takes
            // the icon's width back off the text offset.
            tView.setCompoundDrawablePadding(-iconDimension);
        } else {
            tView.setCompoundDrawables(null,null,null,null);
        }

        popupAlertDialog.titleView = tView;

        //description
        tView = (TextView) pview.findViewById(R.id.alert_description);
        // The description is shown even when empty and uses textDim itself as its size.
        tView.setText(description);

        if (BaseActivity.getMyTypeface() != null){
            tView.setTypeface(BaseActivity.getMyTypeface());
        }

        if (textDim != -1){
            tView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textDim);
        }

        popupAlertDialog.descriptionView = tView;

        //button
        Button _button = (Button) pview.findViewById(R.id.alert_button_positive);
        if (BaseActivity.getMyTypeface() != null){
            _button.setTypeface(BaseActivity.getMyTypeface());
        }

        if (textDim != -1){
            _button.setTextSize(TypedValue.COMPLEX_UNIT_SP, (int)(textDim*1.5f));
        }

        if (buttonText!=null && buttonText.length()>0){
            _button.setText(buttonText);
        }

        // The default positive listener only dismisses; setPositiveButton with an action replaces
        // it.
        _button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupAlertDialog.dismiss();
            }
        });

        popupAlertDialog.positiveButton = _button;

        // Stored last, since the lookups above all use pview directly.
        popupAlertDialog.popupView = pview;

        return popupAlertDialog;
    }

    /**
     * The shorter overloads pass -1 for each size or icon argument they omit, meaning layout size,
     * no icon and derived icon size; a null buttonText keeps the layout's label.
     */
    public static PopupAlertDialogWindow createAlertDialog(CharSequence title, CharSequence description, CharSequence buttonText,  int iconResourceId){
        return createAlertDialog(title, description, buttonText,-1, iconResourceId, -1);
    }

    public static PopupAlertDialogWindow createAlertDialog(CharSequence title, CharSequence description, CharSequence buttonText){
        return createAlertDialog(title, description, buttonText,-1, -1, -1);
    }

    public static PopupAlertDialogWindow createAlertDialog(CharSequence title, CharSequence description){
        return createAlertDialog(title, description, null,-1, -1, -1);
    }

    public static PopupAlertDialogWindow createAlertDialog(CharSequence title, CharSequence description, int textDim, int iconResourceId, int iconDimension){
        return createAlertDialog(title, description, null, textDim, iconResourceId, iconDimension);
    }

    public static PopupAlertDialogWindow createAlertDialog(CharSequence title, CharSequence description,  int iconResourceId){
        return createAlertDialog(title, description, null, -1 ,iconResourceId, -1);
    }

    public static PopupAlertDialogWindow createAlertDialog(CharSequence title, CharSequence description,  int iconResourceId, int iconDimension){
        return createAlertDialog(title, description, null, -1 ,iconResourceId, iconDimension);
    }

    public static PopupAlertDialogWindow createAlertDialog(CharSequence description){
        return createAlertDialog(null, description, null,-1, -1, -1);
    }

    public static PopupAlertDialogWindow createAlertDialog(CharSequence description, int textDim, int iconResourceId, int iconDimension){
        return createAlertDialog(null, description, null,textDim, iconResourceId, iconDimension);
    }

    public static PopupAlertDialogWindow createAlertDialog(CharSequence description,  int iconResourceId){
        return createAlertDialog(null, description, null,-1, iconResourceId, -1);
    }

    public static PopupAlertDialogWindow createAlertDialog(){
        // With no title, both the title and the separator are hidden, and the description is
        // empty.
        return createAlertDialog(null, "", null,-1, -1, -1);
    }


    /**
     * progress dialog
     */
    @SuppressLint("InflateParams")
    public static PopupProgressDialogWindow createProgressDialog(CharSequence title, CharSequence description, int textDim, int iconResourceId, int iconDimension){

        // Unlike the alert factory, no button listener is set here; the button gets one only
        // through setButton.
        PopupProgressDialogWindow popupProgressDialog = new PopupProgressDialogWindow();
        popupProgressDialog.textDim = textDim;

        LayoutInflater inflater = (LayoutInflater) BaseActivity.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View pview = inflater.inflate(R.layout.progress_dialog, null);

        //title
        TextView tView = (TextView) pview.findViewById(R.id.progress_title);

        if (title!=null && title.length()>0){

            tView.setText(title);

            if (BaseActivity.getMyTypeface() != null){
                tView.setTypeface(BaseActivity.getMyTypeface(), Typeface.BOLD);
            }

            if (textDim != -1){
                tView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textDim*2);
            }

        } else {
            tView.setVisibility(View.GONE);
            pview.findViewById(R.id.separator).setVisibility(View.GONE);

        }

        // Here an icon is loaded for any id of 0 or more, so only a negative id, such as the -1
        // from the overloads, skips it. Its size is derived as in createAlertDialog.
        if (iconResourceId>=0){

            if (iconDimension<=0){

                if (!BaseActivity.isTablet()){
                    iconDimension = (int)(BaseActivity.getScreenWidth()/4.5f);
                } else {
                    iconDimension = (int)(BaseActivity.getScreenWidth()/8f);
                }
            }

            Drawable d = GraphicUtils.getDrawableFromResource(iconResourceId, iconDimension);
            tView.setCompoundDrawables(d,null,null,null);
            tView.setCompoundDrawablePadding(-iconDimension);
        } else {
            tView.setCompoundDrawables(null,null,null,null);
        }

        popupProgressDialog.titleView = tView;

        //description
        tView = (TextView) pview.findViewById(R.id.progress_description);
        tView.setText(description);

        if (BaseActivity.getMyTypeface() != null){
            tView.setTypeface(BaseActivity.getMyTypeface());
        }

        if (textDim != -1){
            tView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textDim);
        }

        popupProgressDialog.descriptionView = tView;

        // getProgressbar and hideProgressBar use this field, so the progress layout must contain
        // this view.
        popupProgressDialog.progressbar = (ProgressBar) pview.findViewById(R.id.progress_bar);

        popupProgressDialog.popupView = pview;

        return popupProgressDialog;
    }

    /**
     * The shorter overloads pass -1 for each size or icon argument they omit, and a null title
     * hides the title and separator.
     */
    public static PopupProgressDialogWindow createProgressDialog(CharSequence title, CharSequence description, int iconResourceId){
        return createProgressDialog(title, description, -1, iconResourceId, -1);
    }

    public static PopupProgressDialogWindow createProgressDialog(CharSequence title, CharSequence description){
        return createProgressDialog(title, description, -1, -1, -1);
    }


    public static PopupProgressDialogWindow createProgressDialog(CharSequence description, int textDim, int iconResourceId, int iconDimension){
        return createProgressDialog(null, description, textDim, iconResourceId, iconDimension);
    }

    public static PopupProgressDialogWindow createProgressDialog(CharSequence description,  int iconResourceId){
        return createProgressDialog(null, description, -1, iconResourceId, -1);
    }

    public static PopupProgressDialogWindow createProgressDialog(CharSequence description){
        return createProgressDialog(null, description, -1, -1, -1);
    }

    public static PopupProgressDialogWindow createProgressDialog(){
        return createProgressDialog(null, "", -1, -1, -1);
    }




}
