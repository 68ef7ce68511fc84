/*
 * Controller for an error dialog loaded from FXML. The owning code passes in the dialog Stage and
 * the message, and the OK action closes that Stage, so setDialog must run before ok.
 */
package de.bridevo.filecopy.gui;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

public class ErrorMessageController extends AnchorPane implements Initializable, IDialogController
{
	// Public final

	public final static double dialogWidth = 385;
	/**
	 * Read by FileCopy to size this dialog's Scene when it builds it.
	 */
	public final static double dialogHeight = 160;


	// Private

	private Stage _dialog;


	// FXML

	@FXML
	private Label fxErrorMessage;


	// Public

	public void initialize(URL url, ResourceBundle resources)
	{
		fxErrorMessage.setWrapText(true);
	}

	@Override
	public void setDialog(Stage dialog)
	{
		this._dialog = dialog;
	}

	@Override
	public void setLabel(String text)
	{
		fxErrorMessage.setText(text);
	}

	public void ok()
	{
		_dialog.close();
	}
}
