package com.dorlero.android.lib.template;

/**
 * One choice of a radio list: the text shown and the value it stands for.
 */
public class TextRadioItem {
	private String text;
	private String value;

	public TextRadioItem(String text, String value) {
		this.text = text;
		this.value = value;
	}

	public String getText() {
		return text;
	}

	public String getValue() {
		return value;
	}
}
