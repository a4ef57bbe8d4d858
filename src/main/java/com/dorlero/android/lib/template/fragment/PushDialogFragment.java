/*
 * Shows a push message as a full-screen, frameless dialog whose title, text, banner image and
 * button labels come from the extras of an Intent. The nested Builder fills the fragment's fields
 * before it is shown. onCreateDialog sets the style and window options, and onCreateView inflates
 * the layout and fills it from the extras. onResume then clears the window background. Show,
 * cancel and dismiss events are handed on to the listeners stored in the fields, which callers set
 * through the setters or the Builder.
 */
package com.dorlero.android.lib.template.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.dorlero.android.lib.template.R;
import com.dorlero.android.lib.template.TextViewLinkMovementMethod;

public class PushDialogFragment extends DialogFragment {

    private Context context;
    private Intent intent;
    /**
     * Any layout put here must contain the title, content, banner image, OK and cancel views that
     * onCreateView looks up, because it uses them without null checks whenever an intent is set.
     */
    private int viewLayoutId = R.layout.dialog_custom;
    private View view;
    private DialogInterface.OnShowListener onShowListener;
    private DialogInterface.OnCancelListener onCancelListener;
    private DialogInterface.OnDismissListener onDismissListener;
    private View.OnClickListener onPositiveButtonClickListener;
    private View.OnClickListener onNegativeButtonClickListener;
    private TextViewLinkMovementMethod onContentLinkClickListener;

    public Intent getIntent() {
        return intent;
    }

    public void setIntent(Intent intent) {
        this.intent = intent;
    }

    public int getViewLayoutId() {
        return viewLayoutId;
    }

    public void setViewLayoutId(int viewLayoutId) {
        this.viewLayoutId = viewLayoutId;
    }

    public DialogInterface.OnShowListener getOnShowListener() {
        return onShowListener;
    }

    public void setOnShowListener(DialogInterface.OnShowListener onShowListener) {
        this.onShowListener = onShowListener;
    }

    public DialogInterface.OnCancelListener getOnCancelListener() {
        return onCancelListener;
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
        this.onCancelListener = onCancelListener;
    }

    public DialogInterface.OnDismissListener getOnDismissListener() {
        return onDismissListener;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    /**
     * Returns the root stored by onCreateView instead of the framework's view, so it is null until
     * onCreateView has run.
     */
    @Nullable
    @Override
    public View getView() {
        return view;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        Log.e(getClass().getSimpleName(), "onCreateView() called!");
        // The view is not attached to the container here because the fragment framework attaches
        // the returned view itself.
        view = inflater.inflate(viewLayoutId, container, false);

        // Arguments
        if (intent == null) {
            return view;
        }

        String message = intent.getStringExtra("message");
        String title = intent.getStringExtra("title");
        // A missing or empty "title" extra falls back to a fixed default title, so the title view
        // never shows an empty string from this path.
        if (title == null || title.equals("")) {
            title = "알림";
        }

        // Title
        TextView textViewTitle = view.findViewById(R.id.dialogTextViewTitle);
        textViewTitle.setText(title);

        // Content
        TextView textViewContent = view.findViewById(R.id.dialogTextViewContent);
        textViewContent.setText(message);
        // URL re-format
        Linkify.addLinks(textViewContent, Linkify.WEB_URLS);
        // The custom movement method replaces the one Linkify installed, so link taps go to it.
        // Without it, the platform's default link handling applies.
        if (onContentLinkClickListener != null) {
            textViewContent.setMovementMethod(onContentLinkClickListener);
        }

        // Image
        String imageUrl = intent.getStringExtra("imageUrl");
        ImageView imageViewBanner = view.findViewById(R.id.dialogBannerImage);
        // Only a missing "imageUrl" removes the banner from its parent so it takes no space. Any
        // non-null value, even an empty string, is handed to Glide, which loads it asynchronously.
        if (imageUrl == null) {
            ViewGroup imageViewBannerGroup = (ViewGroup) imageViewBanner.getParent();
            imageViewBannerGroup.removeView(imageViewBanner);
        } else {
            Glide.with(view.getContext()).load(imageUrl).into(imageViewBanner);
        }

        // 확인 버튼
        Button positiveButton = view.findViewById(R.id.dialogButtonOK);
        // A button with no listener keeps whatever behaviour the layout gives it. Nothing in this
        // class closes the dialog when a button is clicked.
        if (onPositiveButtonClickListener != null) {
            positiveButton.setOnClickListener(onPositiveButtonClickListener);
        }

        // 확인 버튼 감추기
        boolean hideOkButton = intent.getBooleanExtra("hideOkButton", false);
        // "hideOkButton" defaults to false. GONE removes the button from the layout rather than
        // only hiding it.
        if (hideOkButton) {
            positiveButton.setVisibility(View.GONE);
        }

        // 확인 버튼 이름 변경
        String buttonName = intent.getStringExtra("buttonName");
        if (buttonName != null) {
            positiveButton.setText(buttonName);
        }

        // 취소 버튼
        Button negativeButton = view.findViewById(R.id.dialogButtonCancel);
        if (onNegativeButtonClickListener != null) {
            negativeButton.setOnClickListener(onNegativeButtonClickListener);
        }

        // 취소 버튼 이름 변경
        String negativeButtonName = intent.getStringExtra("negativeButtonName");
        if (negativeButtonName != null) {
            negativeButton.setText(negativeButtonName);
        }

        // The show listener is called here, once the views are filled, and receives whatever
        // getDialog returns at view-creation time. Listeners can rely on the intent and the
        // inflated views being in place.
        if (onShowListener != null) {
            onShowListener.onShow(getDialog());
        }

        return view;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Log.e(getClass().getSimpleName(), "onCreateDialog() called!");
        // The style takes effect only when set before the dialog is created.
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme);
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title feature has to be requested before the window content is set, which happens
        // later when the fragment attaches its view.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false); // 바깥 레이어 클릭 시 Dialog Close 막기
        context = dialog.getContext();
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getDialog() == null) {
            return;
        }

        final Window window = getDialog().getWindow();

        if (window == null) {
            return;
        }

        // Making the background transparent leaves only what the inflated layout draws visible.
        // This is done in onResume because the dialog's window exists by then.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Reached when the dialog is cancelled, for example with the back key, which is still allowed.
     * A platform cancel is followed by a dismiss, so both listeners run in that case.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        if (onCancelListener != null) {
            onCancelListener.onCancel(dialog);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialog);
        }
    }

    /**
     * The Builder writes the fragment's private fields directly. It offers no show listener, so
     * that one must be set through the fragment's own setter.
     */
    public static class Builder {

        private PushDialogFragment pushDialogFragment;

        public Builder() {
            pushDialogFragment = new PushDialogFragment();
        }

        public Builder setViewLayoutId(int layoutId) {
            pushDialogFragment.viewLayoutId = layoutId;
            return this;
        }

        public Builder setIntent(Intent intent) {
            pushDialogFragment.intent = intent;
            return this;
        }

        public Builder setOnPositiveButtonClickListener(View.OnClickListener listener) {
            pushDialogFragment.onPositiveButtonClickListener = listener;
            return this;
        }

        public Builder setOnNegativeButtonClickListener(View.OnClickListener listener) {
            pushDialogFragment.onNegativeButtonClickListener = listener;
            return this;
        }

        public Builder setOnContentLinkClickListener(TextViewLinkMovementMethod listener) {
            pushDialogFragment.onContentLinkClickListener = listener;
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            pushDialogFragment.onCancelListener = listener;
            return this;
        }

        public Builder setOnDismissListener(DialogInterface.OnDismissListener listener) {
            pushDialogFragment.onDismissListener = listener;
            return this;
        }

        /**
         * Returns the single instance made in the constructor. Later Builder calls still change
         * that same fragment.
         */
        public PushDialogFragment create() {
            return pushDialogFragment;
        }
    }
}
