/*
 * Shared contract that lets callers hand a modal dialog its stage and message text.
 */
package de.bridevo.filecopy.gui;

import javafx.stage.Stage;

public interface IDialogController {

	public void setDialog(Stage dialog);
	/**
	 * The error dialog sets its message here before showAndWait displays it.
	 */
	public void setLabel(String labelText);
}
