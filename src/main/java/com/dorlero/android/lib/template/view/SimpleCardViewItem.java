/*
 * A card view that shows one image and one title. Every constructor inflates its layout into the
 * card, so both child views exist once construction ends. Images load through Glide from a URL,
 * and a path starting with "/" gets the domain string resource put in front of it.
 */
package com.dorlero.android.lib.template.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;
import com.dorlero.android.lib.template.R;

public class SimpleCardViewItem extends CardView {
    private ImageView ivMain;
    private TextView tvMain;

    public SimpleCardViewItem(@NonNull Context context) {
        super(context);

        initView();
    }

    public SimpleCardViewItem(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        initView();
    }

    public SimpleCardViewItem(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView();
    }

    private void initView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The layout is inflated with attachToRoot false and then added by hand, so its root
        // becomes the single child of this card.
        View view = inflater.inflate(R.layout.v_simple_card_view_item, this, false);

        addView(view);

        ivMain = view.findViewById(R.id.iv_main);
        tvMain = view.findViewById(R.id.tv_main);
    }

    public Drawable getImage() {
        return ivMain.getDrawable();
    }

    /**
     * url must be non-null. "/img/a.png" becomes the domain string plus that path, while any other
     * value not starting with "http" goes to Glide unchanged.
     */
    public void setImage(String url) {
        if (!url.startsWith("http")) {
            if (url.startsWith("/")) {
                url = ivMain.getContext().getString(R.string.domain) + url;
            }
        }

        // Glide loads asynchronously, so getImage can still return the earlier drawable right
        // after this call.
        Glide.with(this).load(url).into(ivMain);
    }

    public CharSequence getTitle() {
        return tvMain.getText();
    }

    public void setTitle(CharSequence title) {
        tvMain.setText(title);
    }
}
