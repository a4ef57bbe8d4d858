/*
 * The two streaming protocols a setting can select: RTSP and HTTP.
 */
package com.dorlero.android.lib.template.settings;

public enum StreamingProtocol {
    RTSP, HTTP
}
