/*
 * Declares a listener contract of two callbacks that take no arguments and return nothing.
 */
package com.elvifen.library.content;

public interface OnImmediateScreenChangeListener {
    public void onImmediateScreenEnter();
    public void onImmediateScreenExit();
}
