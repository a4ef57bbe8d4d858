/*
 * Notification modes, each with a display label and flags for whether it plays sound and whether
 * it vibrates. INHERIT sets both flags, so code reading only the flags cannot tell it from
 * ALAM_WITH_VIBERATE.
 */
package com.dorlero.android.lib.template.push;

public enum NotificationMode {
    SILENCE("무음", false, false),
    ALARM("사운드", true, false),
    VIBERATE("진동", false, true),
    ALAM_WITH_VIBERATE("사운드 + 진동", true, true),
    INHERIT("단말기 설정에 따름", true, true);

    private String text;
    private boolean soundable;
    private boolean viberatable;

    NotificationMode(String text, boolean soundable, boolean viberatable) {
        this.text = text;
        this.soundable = soundable;
        this.viberatable = viberatable;
    }

    public String getText() {
        return text;
    }

    public boolean isSoundable() {
        return soundable;
    }

    public boolean isViberatable() {
        return viberatable;
    }
}
