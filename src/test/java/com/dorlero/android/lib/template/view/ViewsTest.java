package com.dorlero.android.lib.template.view;

import android.app.Activity;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.dorlero.android.lib.template.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import host.AppHost;
import stubs.server.AppServerStub;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private AppServerStub server;

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    @Test
    public void tagTakesTextAndRemovableFromAttrsAndItsButtonRemovesIt() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tv_text, "국어")
                .addAttribute(R.attr.tv_removable, "true")
                .build();
        FrameLayout parent = new FrameLayout(activity);
        TagView tag = new TagView(activity, attrs);
        // The tag must sit in a parent so the later child-count check can show that pressing
        // remove detached it.
        parent.addView(tag);
        AtomicReference<View> pressed = new AtomicReference<>();
        tag.setOnRemoveButtonClickListener(pressed::set);

        assertEquals("국어", tag.getText().getText().toString());
        assertEquals(View.VISIBLE, tag.getRemoveButton().getVisibility());
        tag.getRemoveButton().performClick();
        assertEquals(0, parent.getChildCount());
        assertSame(tag.getRemoveButton(), pressed.get());

        TagView plain = new TagView(activity, Robolectric.buildAttributeSet().build());
        // Built with no attributes, the remove button stays hidden, so a tag is not removable by
        // default.
        assertEquals(View.GONE, plain.getRemoveButton().getVisibility());
    }

    @Test
    public void cardLoadsServerRelativeImageFromDomain() throws Exception {
        server = AppHost.startServer();
        SimpleCardViewItem card = new SimpleCardViewItem(activity);
        activity.setContentView(card);

        card.setImage("/m/profile/tester.png");

        // Loading is asynchronous, so the test settles the app for up to ten seconds until the
        // card holds an image, then fails if none arrived.
        long end = System.currentTimeMillis() + 10000;
        while (card.getImage() == null && System.currentTimeMillis() < end) {
            AppHost.settle();
        }
        assertNotNull(card.getImage());
    }
}
