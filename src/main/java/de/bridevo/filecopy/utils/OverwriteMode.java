/*
 * Defines four modes; toString fetches localized text keyed "overwriteMode." plus the constant
 * name.
 */
package de.bridevo.filecopy.utils;

import de.bridevo.filecopy.gui.FileCopy;

public enum OverwriteMode {
    Ask,
    Rename,
    Overwrite,
    Skip;

    @Override
    public String toString() {
        return FileCopy._locale.getString("overwriteMode." + super.toString());
    }

};
