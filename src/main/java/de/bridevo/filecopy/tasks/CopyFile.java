package de.bridevo.filecopy.tasks;

import de.bridevo.filecopy.gui.FileCopy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.LinkOption;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.concurrent.Task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Background task to copy a single file.
 * The progress is implemented with the properties percentComplete, timeRunning and
 * copyingSpeed. These properties can have any representation of the progress the
 * caller wants - or simply be ignored.
 * 
 */
public class CopyFile extends Task<Void> {
    private boolean _paused;

    private File _file;
    private File _destination;

    private long _startTime;
    /**
     * Chosen so that a file is copied in at most 250 chunks; the progress updates once per chunk.
     */
    private Long _chunkSize;

    private StringProperty _percentComplete = new SimpleStringProperty("");
    private StringProperty _timeRunning = new SimpleStringProperty("");
    private StringProperty _copyingSpeed = new SimpleStringProperty("");

    /** The maximum number of chunks to copy in one file. */
    private static final double _MAXCHUNKS = 250d;

    /**
     * Static and only assigned when logging is enabled; once set it stays set for later instances,
     * so every use checks for null.
     */
    private static Logger logger = null;

    /**
     * Create an instance of a copying a single file.
     *
     * @param file
     *            The file to copy (is read)
     * @param destination
     *            The destination to copy the file to (is written to). If the
     *            destination is an existing directory, the destination will be
     *            destination.getAbsolutePath() +
     *            {@link java.io.File#separator} + file.getName()
     */
    public CopyFile(File file, File destination) {
        this._file = file;
        // An existing directory as destination means a file of the same name inside it.
        if (destination.isDirectory()) {
            _destination = new File(destination.getAbsolutePath()
                    + File.separator + _file.getName());
        } else {
            _destination = destination;
        }
        if (FileCopy.getConfig().writeLog()) {
            logger = LoggerFactory.getLogger(CopyFile.class);
        }
    }

    @Override
    protected Void call() throws Exception {
        Exception copyingException = null;
        FileInputStream is = new FileInputStream(_file);
        FileOutputStream os;
        try {
            os = new FileOutputStream(_destination);
        } catch (FileNotFoundException e) {
            is.close();
            throw e;
        }
        FileChannel inputChannel = null;
        FileChannel outputChannel = null;
        // Do the copying. Try/finally ensures that the files and channels
        // are closed even in the case of an exception.
        try {
            inputChannel = is.getChannel();
            outputChannel = os.getChannel();
            // Example: 1000 bytes gives chunk size 4 and 250 chunks; 1001 bytes gives size 5 and
            // 201 chunks. An empty file gives size 0, the next division is NaN, and the cast
            // yields 0 chunks, so nothing is transferred.
            _chunkSize = (long) Math.ceil( inputChannel.size() / _MAXCHUNKS);
            int chunks = (int) Math.ceil(inputChannel.size() / _chunkSize.doubleValue());

            updateProgress(0, chunks, false);
            for (int chunk = 0; chunk < chunks; chunk++) {
                // The offset is computed as a long because _chunkSize is unboxed, so files past 2
                // GB do not overflow an int.
                inputChannel.transferTo(chunk * _chunkSize, _chunkSize, outputChannel);
                updateProgress(chunk + 1, chunks, false);

                // A paused copy checks every 200 ms; cancelling also ends the wait.
                while (isPaused() && !isCancelled()) {
                    Thread.sleep(200);
                }

                if (isCancelled()) {
                    break;
                }
            }
            // Progress is reset only after a complete copy; a cancelled copy keeps its last
            // values.
            if (!isCancelled()) {
                succeeded();
                updateProgress(0, chunks, true);
            }
        } catch (Exception e) {
            if (logger != null) {
                logger.error("Copying of file '" + _file.getAbsolutePath() + "' failed.", e);
            }
            copyingException = e;
            failed();
        } finally {
            // Close streams and channels, it is save to close more than once.
            inputChannel.close();
            is.close();
            outputChannel.close();
            os.close();
            // Clean up in case of an exception or cancellation.
            if (isCancelled() || copyingException != null) {
                _destination.delete();
                throw copyingException;
            } else if (FileCopy.getConfig().keepTimestamp()) {
                // Copy time stamp of the file
                Files.setLastModifiedTime(_destination.toPath(), Files.getLastModifiedTime(_file.toPath(), LinkOption.NOFOLLOW_LINKS));
            }
        }
        return null;
    }

    /**
     * Check if the destination file exists.
     *
     * @return Whether the destination file exists.
     */
    public boolean destinationExists() {
        return _destination.exists();
    }

    /**
     * Check if the destination is writable. A file which does not exist
     * may also be considered as writable if the destination directory
     * exists and is writable.
     * 
     * @return Whether the destination is writable.
     */
    public boolean destinationWritable() {
        // A missing file counts as writable when its parent directory is writable.
        if ((!_destination.exists() && _destination.getParentFile().canWrite())
                || _destination.canWrite()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Build a new destination by introducing a " (n)" to the file given by the
     * destination and set it as new destination for this instance.
     *
     * @return the new, renamed destination file.
     */
    public File renameDestination() {
        int idx = 1;
        // Runs at least once, so even a free name gets " (1)".
        do {
            // The pattern removes an earlier " (n)" and keeps the extension: "a.txt" becomes "a
            // (1).txt", and "a (1).txt" becomes "a (2).txt" on the next try. An extension holds no
            // separator, so a dot in a directory name is not taken for one.
            _destination = new File(_destination.getAbsolutePath().replaceFirst(
                    "( \\([0-9]+\\))?(\\.[^./\\\\]+)?$", " (" + idx + ")$2"));
            idx += 1;
        } while (_destination.exists());
        return _destination;
    }

    /**
     * Set a new destination for this instance. Problems may occur if the
     * destination file is already used by another instance of this class or the
     * directory is a file.
     *
     * @param destination
     *            The new destination file.
     */
    public void setDestination(File destination) {
        _destination = destination.getAbsoluteFile();
    }

    /**
     * If copying has just started, set the start time. Updates the property task
     * progress.
     */
    private void updateProgress(final double current, double max, boolean reset) {
        // A call with 0, including the final reset, restarts the clock.
        if (current == 0) {
            _startTime = System.currentTimeMillis();
        }
        updateProgress(current, max);
        if (reset) {
            // The string properties are meant for the UI, so they are changed on the JavaFX thread
            // rather than the task thread.
            Platform.runLater(new Runnable() {

                @Override
                public void run() {
                    _percentComplete.setValue("");
                    _timeRunning.setValue("");
                    _copyingSpeed.setValue("");
                }
            });
        } else {
            Platform.runLater(new Runnable() {

                @Override
                public void run() {
                    // Example: progress 0.375 shows "37.5 %".
                    _percentComplete.setValue(String.format("%2.1f %%", progressProperty().doubleValue() * 100));

                    long now = System.currentTimeMillis();
                    double runTime = (now - _startTime) / 1000.0;
                    int min = (int) (runTime / 60d);
                    // Example: 125.7 s shows "2:05".
                    int s = (int) runTime - 60 * min;
                    _timeRunning.setValue(String.format("%d:%02d", min, s));

                    // Bytes copied so far are estimated as whole chunks.
                    double speed = current * _chunkSize / runTime;
                    String unit = "B/s";
                    // Example: 10485760 B/s shows "10.0 MB/s"; at most 4096 B/s stays in B/s.
                    if (speed > 4096 * 1024) {
                        unit = "MB/s";
                        speed = (speed / 1024.0) / 1024.0;
                    } else if (speed > 4096) {
                        unit = "kB/s";
                        speed = speed / 1024.0;
                    }
                    _copyingSpeed.setValue(String.format("%1.1f " + unit, speed));
                }
            });
        }
    }

    public StringProperty percentCompleteProperty(){
        return _percentComplete;
    }

    public StringProperty timeRunningProperty(){
        return _timeRunning;
    }

    public StringProperty copyingSpeedProperty(){
        return _copyingSpeed;
    }

    /**
     * Is the copying of the file not running?
     * 
     * @return true iff the copying is in paused state; that is, the copying runs,
     *         but is in a waiting state.
     */
    public boolean isPaused() {
        return _paused;
    }

    /**
     * Resume the copying if it was paused.
     */
    public void resume() {
        _paused = false;
    }

    /**
     * Puts the copying to a paused state; that is, the copying runs, but is in
     * a waiting loop.
     */
    public void pause() {
        _paused = true;
    }
}
