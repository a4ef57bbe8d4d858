/*
 * A RelativeLayout that inflates a given layout into itself, shows an item's text, and keeps the
 * item's value as a string. The radio button is not taken from the layout; it must be supplied
 * through setRadioButton.
 */
package com.dorlero.android.lib.template;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class TextRadioView  extends RelativeLayout {
	private TextView textView;
	private RadioButton radioButton;

	private String value;

	public TextRadioView(Context context, TextRadioItem item, int id_layout, int id_text) {
		super(context);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// attachToRoot is true, so the inflated views become children of this view and
		// findViewById can reach id_text.
		inflater.inflate(id_layout, this, true);

		textView = (TextView) findViewById(id_text);
		textView.setText(item.getText());
		setValue(item.getValue());
	}

	/**
	 * Changes only which view setText writes to; the inflated text view stays in the layout.
	 */
	public void setTextView(TextView text) {
		textView = text;
	}

	public void setRadioButton(RadioButton aRadioButton) {
		radioButton = aRadioButton;
	}

	public void setText(String text) {
		textView.setText(text);
	}

	public void setChecked(boolean checked) {
		// radioButton stays null until setRadioButton is called, so calling this first throws.
		radioButton.setChecked(checked);
	}


	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
