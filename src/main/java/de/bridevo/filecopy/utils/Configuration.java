package de.bridevo.filecopy.utils;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Configuration for the copying of files.
 * 
 */
@XmlRootElement
public class Configuration {
    /**
     * Field values are the defaults used when the file lacks an element or cannot be read.
     */
    private String _defaultDirectory = "";
    private int _rememberDirectories = 10;
    private OverwriteMode _overWriteMode = OverwriteMode.Ask;
    private OnErrorMode _onErrorMode = OnErrorMode.Abort;
    private boolean _keepTimestamp = true;
    private boolean _trayIcon = false;
    private boolean _writeLog = false;

    private ArrayList<String> _targetDirectories = new ArrayList<String>();

    /**
     * @return the defaultDirectory
     */
    public String getDefaultDirectory() {
        return _defaultDirectory;
    }

    /**
     * @param defaultDirectory
     *            the defaultDirectory to set
     */
    public void setDefaultDirectory(String defaultDirectory) {
        this._defaultDirectory = defaultDirectory;
    }

    /**
     * @return the rememberDirectories
     */
    public int getRememberDirectories() {
        return _rememberDirectories;
    }

    /**
     * @param rememberDirectories
     *            the rememberDirectories to set
     */
    public void setRememberDirectories(String rememberDirectories) {
        // Non-numeric text or null throws NumberFormatException.
        _rememberDirectories = Integer.valueOf(rememberDirectories);
        // Values outside 0 to 100 fall back to 10.
        if ((_rememberDirectories < 0) || (_rememberDirectories > 100)) {
            _rememberDirectories = 10;
        }
    }

    /**
     * The int form that JAXB pairs with getRememberDirectories to store the value; it applies the
     * same range rule.
     */
    public void setRememberDirectories(int rememberDirectories) {
        setRememberDirectories(String.valueOf(rememberDirectories));
    }

    /**
     * @return the overWriteMode
     */
    public OverwriteMode getOverWriteMode() {
        return _overWriteMode;
    }

    /**
     * @param overWriteMode
     *            the overWriteMode to set
     */
    public void setOverWriteMode(OverwriteMode overWriteMode) {
        this._overWriteMode = overWriteMode;
    }

    /**
     * @return the onErrorMode
     */
    public OnErrorMode getOnErrorMode() {
        return _onErrorMode;
    }

    /**
     * @param onErrorMode
     *            the onErrorMode to set
     */
    public void setOnErrorMode(OnErrorMode onErrorMode) {
        this._onErrorMode = onErrorMode;
    }

    /**
     * @return the keepTimestamp
     */
    public boolean keepTimestamp() {
        // Same value as getKeepTimestamp; only the get/set pair is a bean property that JAXB
        // writes to the file.
        return _keepTimestamp;
    }

    /**
     * @return the keepTimestamp
     */
    public boolean getKeepTimestamp() {
        return _keepTimestamp;
    }

    /**
     * @param keepTimestamp
     * the keepTimestamp to set
     */
    public void setKeepTimestamp(boolean keepTimestamp) {
        _keepTimestamp = keepTimestamp;
    }

    /**
     * Same value as getTrayIcon; only the get/set pair is stored by JAXB.
     */
    public boolean showTrayIcon() {
        return _trayIcon;
    }

    public boolean getTrayIcon() {
        return _trayIcon;
    }

    /**
     * @param trayIcon the trayIcon to set
     */
    public void setTrayIcon(boolean trayIcon) {
        _trayIcon = trayIcon;
    }

    /**
     * Same value as getWriteLog; only the get/set pair is stored by JAXB.
     */
    public boolean writeLog() {
        return _writeLog;
    }

    public boolean getWriteLog() {
        return _writeLog;
    }

    /**
     * @param writeLog the writeLog to set
     */
    public void setWriteLog(boolean writeLog) {
        _writeLog = writeLog;
    }

    /**
     * @return the last used target directories.
     */
    @XmlElementWrapper(name = "targetDirectories")
    @XmlElement(name = "directory")
    public ArrayList<String> getTargetDirectories() {
        // Returns the stored list itself, written as targetDirectories with one directory element
        // per entry.
        return _targetDirectories;
    }

    /**
     * Set the target directories.
     * 
     * @param targetDirectories
     *            the target directories to set
     */
    public void setTargetDirectories(ArrayList<String> targetDirectories) {
        // Keeps the given list as is, without copying.
        this._targetDirectories = targetDirectories;
    }

}
