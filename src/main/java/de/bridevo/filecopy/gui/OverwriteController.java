package de.bridevo.filecopy.gui;

import de.bridevo.filecopy.utils.OverwriteMode;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

/**
 * Controller for the dialog asking how to proceed if the destination file
 * exists.
 * 
 */
public class OverwriteController extends AnchorPane implements Initializable,
        IDialogController {

    /**
     * Width of the overwrite dialog in pixel. This is necessary to be able to
     * position the dialog screen centered over the main window.
     */
    public static final double dialogWidth = 385d;

    /**
     * Height of the overwrite dialog in pixel. This is necessary to be able to
     * position the dialog screen centered over the main window.
     */
    public static final double dialogHeight = 160d;

    /**
     * Stays null until one of the three button handlers runs, so closing the window any other way
     * leaves no decision.
     */
    private OverwriteMode _overwriteMode;
    private Stage _dialog;

    @FXML
    private Button fxFileOverwrite;

    @FXML
    private Label fxOverwriteDialogLabel;

    @FXML
    private CheckBox fxSetOverwriteMode;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // A long file name wraps onto more lines instead of being cut off.
        fxOverwriteDialogLabel.setWrapText(true);
    }

    @Override
    public void setDialog(Stage dialog) {
        _dialog = dialog;
    }

    @Override
    public void setLabel(String text) {
        fxOverwriteDialogLabel.setText(text);
    }

    /**
     * Disable the "Overwrite" button if the destination is not writable.
     * 
     * @param writable
     *            Can the destination be written?
     */
    public void setDestinationWritable(boolean writable) {
        // Without the Overwrite button the user can only skip or rename.
        fxFileOverwrite.setDisable(!writable);
    }

    /**
     * Get the OverwriteMode decision from the user. If the user checked the
     * box, the decision is also stored in the configuration.
     * 
     * @return Decision from the user: Overwrite, To rename or to skip copying
     *         this file.
     */
    public OverwriteMode getOverwriteMode() {
        // A checked box stores the choice as the configured overwrite mode, replacing the default
        // Ask.
        if (fxSetOverwriteMode.isSelected()) {
            FileCopy.getConfig().setOverWriteMode(_overwriteMode);
        }
        // Null if the dialog was closed without pressing Skip, Rename or Overwrite.
        return _overwriteMode;
    }

    /**
     * Event handler for the "Skip" button. Closes dialog and sets the selected
     * copy mode to "OverwriteMode.Skip".
     */
    public void fxFileSkip() {
        // The mode is set before closing so it is in place once the dialog is gone.
        _overwriteMode = OverwriteMode.Skip;
        _dialog.close();
    }

    /**
     * Event handler for the "Rename" button. Closes dialog and sets the selected
     * copy mode to "OverwriteMode.Rename".
     */
    public void fxFileRename() {
        _overwriteMode = OverwriteMode.Rename;
        _dialog.close();
    }

    /**
     * Event handler for the "Overwrite" button. Closes the dialog and sets the
     * selected copy mode to "OverwriteMode.Overwrite".
     */
    public void fxFileOverwrite() {
        _overwriteMode = OverwriteMode.Overwrite;
        _dialog.close();
    }
}
