/*
 * Streaming quality levels, each with a display label from getText; marked deprecated.
 */
package com.dorlero.android.lib.template.settings;

@Deprecated
public enum StreamingQuality {
    EPS("EPS 고화질"),
    HD_PLUS("초고화질"),
    HIGH("고화질"),
    MIDDLE("일반");

    private String text;

    StreamingQuality(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
