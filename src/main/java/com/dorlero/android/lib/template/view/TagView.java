/*
 * A tag chip made of a text view and a remove button, which every constructor inflates into this
 * linear layout before any XML attributes are read. Tapping the remove button takes the tag out of
 * its parent first. Only then does it call the listener given to setOnRemoveButtonClickListener,
 * so callers hear about it after the view has left the layout. The tv_text and tv_removable
 * attributes set the starting text and whether the remove button shows.
 */
package com.dorlero.android.lib.template.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.dorlero.android.lib.template.R;

public class TagView extends LinearLayout {
    private TextView text;
    private ImageView removeButton;
    private OnClickListener mRemoveButtonClickListener;

    /**
     * Returns the TextView itself, not its text.
     */
    public TextView getText() {
        return text;
    }

    public ImageView getRemoveButton() {
        return removeButton;
    }

    /**
     * This constructor reads no attributes, so the remove button keeps the visibility the inflated
     * layout gives it.
     */
    public TagView(Context context) {
        super(context);

        initView();
    }

    public TagView(Context context,  @Nullable  AttributeSet attrs) {
        super(context, attrs);

        initView();

        getAttrs(attrs);
    }

    public TagView(Context context,  @Nullable  AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView();

        getAttrs(attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public TagView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        initView();

        getAttrs(attrs, defStyleAttr);
    }

    public void setRemovable(boolean removable) {
        toggleRemoveButton(removable);
    }

    public void setOnTextClickListener(OnClickListener onClickListener) {
        text.setOnClickListener(onClickListener);
    }

    /**
     * The listener is only stored. The handler set in initView calls it, so the tag leaves its
     * parent even when this listener is null.
     */
    public void setOnRemoveButtonClickListener(OnClickListener onClickListener) {
        mRemoveButtonClickListener = onClickListener;
    }

    private void initView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.v_tag_view, this, false);

        addView(view);

        text = view.findViewById(R.id.tv_text);
        removeButton = view.findViewById(R.id.iv_remove_button);

        removeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ViewGroup) getParent()).removeView(TagView.this);

                if (mRemoveButtonClickListener != null) {
                    // The view passed on is the remove button, because the parameter hides the
                    // outer view.
                    mRemoveButtonClickListener.onClick(view);
                }
            }
        });
    }

    private void getAttrs(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.TagView);
        setTypeArray(a);
    }

    private void getAttrs(AttributeSet attrs, int defStyle) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.TagView, defStyle, 0);
        setTypeArray(a);
    }

    private void setTypeArray(TypedArray a) {
        String text = a.getString(R.styleable.TagView_tv_text);

        // The text is replaced only when the attribute is set, so the layout's own text stays
        // otherwise.
        if (text != null) {
            this.text.setText(text);
        }

        // A missing tv_removable counts as false, so the button is GONE and takes no space.
        toggleRemoveButton(a.getBoolean(R.styleable.TagView_tv_removable, false));

        // A recycled TypedArray must not be read again, so every read comes before this call.
        a.recycle();
    }

    private void toggleRemoveButton(boolean toggle) {
        removeButton.setVisibility(toggle ? VISIBLE : GONE);
    }
}
