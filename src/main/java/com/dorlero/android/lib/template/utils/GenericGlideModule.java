/*
 * Empty AppGlideModule, annotated so Glide's annotation processor generates the app's Glide API.
 */
package com.dorlero.android.lib.template.utils;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

@GlideModule
public class GenericGlideModule extends AppGlideModule {}
