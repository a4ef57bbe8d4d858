/*
 * Player choices, each carrying a display name returned by getName.
 */
package com.dorlero.android.lib.template.settings;

public enum PlayerApp {
    INTERNAL("기본 플레이어"), // 인터널(기본)
    BEATPLAYER("비트플레이어"); // 비트플레이어
    private String name;
    PlayerApp(String name) {
        this.name = name;
    }
    public String getName() {
        return name;
    }
}
