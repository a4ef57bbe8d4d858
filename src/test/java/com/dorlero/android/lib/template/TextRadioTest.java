/*
 * Checks that TextRadioListAdapter and TextRadioView write a TextRadioItem's label into the given
 * text view id while keeping its value. The adapter is built from a list and then grown, has its
 * views reused, and has its list replaced; the view is built from one item.
 */
package com.dorlero.android.lib.template;

import android.app.Activity;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class TextRadioTest {
    /**
     * JUnit creates a new instance for each test method, so every test gets a freshly set-up
     * activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void adapterRowsAndRadioViewShowTheItemsText() {
        TextRadioListAdapter adapter = new TextRadioListAdapter(activity, android.R.layout.simple_list_item_single_choice,
                new ArrayList<>(Arrays.asList(new TextRadioItem("고화질", "HIGH"), new TextRadioItem("저화질", "LOW"))),
                android.R.id.text1);
        adapter.addItem(new TextRadioItem("자동", "AUTO"));
        FrameLayout parent = new FrameLayout(activity);

        TextView row = (TextView) adapter.getView(1, null, parent);
        assertEquals("저화질", row.getText().toString());
        // Passing the row back as the convertView reuses the same view for position 2, now showing
        // the added item.
        assertSame(row, adapter.getView(2, row, parent));
        assertEquals("자동", row.getText().toString());
        assertEquals(3, adapter.getCount());
        // setItems replaces the whole list, taking the count from 3 to 1.
        adapter.setItems(new ArrayList<>(Arrays.asList(new TextRadioItem("원본", "ORIGINAL"))));
        assertEquals(1, adapter.getCount());
        assertEquals("ORIGINAL", adapter.getItem(0).getValue());

        TextRadioView view = new TextRadioView(activity, new TextRadioItem("고화질", "HIGH"),
                android.R.layout.simple_list_item_single_choice, android.R.id.text1);
        assertEquals("고화질", ((TextView) view.findViewById(android.R.id.text1)).getText().toString());
        // The view inflates the given layout, fills the text view with the label, and returns the
        // second constructor argument as its value.
        assertEquals("HIGH", view.getValue());
    }
}
