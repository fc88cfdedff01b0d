/*
 * A single callback telling a listener that the language has changed.
 */
package com.drasano.idepstech.interfaces;

public interface OnLanguageChangedListener {
    void onLanguageChanged();
}
