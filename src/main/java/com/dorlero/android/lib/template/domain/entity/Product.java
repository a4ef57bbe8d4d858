/*
 * Base type that only requires subclasses to give a product identifier string.
 */
package com.dorlero.android.lib.template.domain.entity;

public abstract class Product {

    public abstract String getProductId();
}
