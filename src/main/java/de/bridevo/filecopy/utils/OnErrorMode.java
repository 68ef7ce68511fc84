/*
 * Defines two modes; toString fetches localized text keyed "onErrorMode." plus the constant name.
 */
package de.bridevo.filecopy.utils;

import de.bridevo.filecopy.gui.FileCopy;

public enum OnErrorMode {
    Skip,
    Abort;

    @Override
    public String toString() {
        return FileCopy._locale.getString("onErrorMode." + super.toString());
        
    }
}
