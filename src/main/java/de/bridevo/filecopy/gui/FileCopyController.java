package de.bridevo.filecopy.gui;

import de.bridevo.filecopy.tasks.CopyFile;
import de.bridevo.filecopy.utils.Configuration;
import de.bridevo.filecopy.utils.ConfigurationReader;
import de.bridevo.filecopy.utils.OnErrorMode;
import de.bridevo.filecopy.utils.OverwriteMode;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Point2D;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.effect.BoxBlur;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.AnchorPane;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main window controller: queues files, copies them one at a time into the chosen target
 * directory, and edits and stores the settings.
 */
public class FileCopyController extends AnchorPane implements Initializable {

	/****************************/
	/* Members                  */
	/****************************/

	@FXML
	private ComboBox<String> fxTargetDirectory;
	@FXML
	private Label fxFileCopyingLabel;
	@FXML
	private ProgressBar fxFileCopyingProgress;
	@FXML
	private Label fxFileCopyingProgressLabel;
	@FXML
	private Label fxProgressTime;
	@FXML
	private Label fxProgressSpeed;
	@FXML
	private ListView<File> fxFileList;
	@FXML
	private Button fxClearList;
	@FXML
	private Button fxListMoveUp;
	@FXML
	private Button fxListMoveDown;
	@FXML
	private Button fxStartCopying;
	@FXML
	private Button fxPauseCopying;
	@FXML
	private TextField fxDefaultTargetDirectory;
	@FXML
	private TextField fxRememberDirectories;
	@FXML
	private ChoiceBox<OverwriteMode> fxOverwriteMode;
	@FXML
	private ChoiceBox<OnErrorMode> fxOnErrorMode;
	@FXML
	private CheckBox fxKeepTimeStamp;
	@FXML
	private CheckBox fxTrayIcon;
	@FXML
	private CheckBox fxWriteLog;
	@FXML
	private Label fxAboutVersion;

	private CopyFile _task;
	private Thread _taskThread;
	private List<File> _skippedFiles;
	private FileCopy _mainAppl;
	private ResourceBundle _locale;

	/**
	 * Stays null unless logging was enabled in the configuration when initialize ran, so every use
	 * checks for null.
	 */
	private static Logger logger = null;


	/****************************/
	/* Public methods           */
	/****************************/

	public void initialize(URL location, ResourceBundle resources) {

		_locale = resources;
		_task = null;
		_taskThread = null;
		_skippedFiles = new ArrayList<File>();

		// Checked once at start-up; ticking the log box later does not create a logger in this
		// session.
		if(FileCopy.getConfig().writeLog())
			logger = LoggerFactory.getLogger(CopyFile.class);

		// read target directories into the comboBox
		for(final String directory : FileCopy.getConfig().getTargetDirectories())
			fxTargetDirectory.getItems().add(directory);

		// preselect the default directory
		if(FileCopy.getConfig().getDefaultDirectory() != null)
			fxTargetDirectory.setValue(FileCopy.getConfig().getDefaultDirectory());

		// prepare drag & drop for the file list
		fxFileList.setOnDragOver(new EventHandler<DragEvent>() {
			public void handle(DragEvent event) {
				Dragboard db = event.getDragboard();
				// Only drags that carry files are accepted, and only as a copy.
				if (db.hasFiles())
					event.acceptTransferModes(TransferMode.COPY);
				else
					event.consume();
			}
		});

		fxFileList.setOnDragDropped(new EventHandler<DragEvent>() {

			// Adds the files below dir recursively in sorted order, so the queue holds plain files
			// only, never directories.
			private void addDirectory(File dir) {
				final File[] files = dir.listFiles();
				// A folder that cannot be read adds nothing.
				if(files == null)
					return;
				Arrays.sort(files);
				for(final File file : files) {
					if(file.isDirectory())
						addDirectory(file);
					else
						fxFileList.getItems().add(file);
				}
			}

			@Override
			public void handle(DragEvent event) {
				Dragboard db = event.getDragboard();
				boolean success = false;
				if (db.hasFiles()) {
					success = true;
					for (final File file : db.getFiles()) {
						if(file.isDirectory())
							addDirectory(file);
						else
							fxFileList.getItems().add(file);
					}
					// Dropped only when the dragboard holds files; other drops are not marked
					// complete.
					event.setDropCompleted(success);
					event.consume();
				}
			}
		});

		// remove the selected file with the delete or backspace key
		fxFileList.setOnKeyPressed(new EventHandler<KeyEvent>() {
			public void handle(KeyEvent event) {
				final List<KeyCode> keyCodes = Arrays.asList(KeyCode.DELETE, KeyCode.BACK_SPACE);
				if(keyCodes.contains(event.getCode()) && fxFileList.getSelectionModel().getSelectedItem() != null) {
					fxFileList.getItems().remove(fxFileList.getSelectionModel().getSelectedItem());
					event.consume();
				}
			}
		});

		fxDefaultTargetDirectory.setText(FileCopy.getConfig().getDefaultDirectory());
		fxRememberDirectories.setText(String.valueOf(FileCopy.getConfig().getRememberDirectories()));
		fxRememberDirectories.setTooltip(new Tooltip(_locale.getString("settings.rememberDorectories.tooltip")));

		// init the overwrite mode selector
		fxOverwriteMode.getItems().addAll(Arrays.asList(OverwriteMode.values()));
		fxOverwriteMode.setValue(FileCopy.getConfig().getOverWriteMode());
		// init the error mode selector
		fxOnErrorMode.getItems().addAll(Arrays.asList(OnErrorMode.values()));
		fxOnErrorMode.setValue(FileCopy.getConfig().getOnErrorMode());

		fxKeepTimeStamp.setSelected(FileCopy.getConfig().keepTimestamp());
		fxTrayIcon.setSelected(FileCopy.getConfig().showTrayIcon());
		fxWriteLog.setSelected(FileCopy.getConfig().writeLog());

		fxAboutVersion.setText(new StringBuilder("(").append(FileCopy.getVersion()).append(")").toString());
	}

	public void setMainGui(FileCopy mainAppl) {
		_mainAppl = mainAppl;
	}

	public FileCopy getMainGui() {
		return _mainAppl;
	}

	public void setTargetDirectory(String dir) {
		fxTargetDirectory.setValue(dir);
	}

	@FXML
	protected void fxChooseTargetDirectory(ActionEvent event) {
		fxTargetDirectory.setValue(chooseTargetDirectory());
	}

	@FXML
	protected void fxChooseDefaultTargetDirectory(ActionEvent event) {
		fxDefaultTargetDirectory.setText(chooseTargetDirectory());
	}

	/**
	 * Returns "" when the dialog is cancelled, so the caller's field is cleared and a later start
	 * reports that no target directory is set.
	 */
	private String chooseTargetDirectory() {
		DirectoryChooser dc = new DirectoryChooser();
		dc.setTitle(_locale.getString("chooseTargetDirectory.title"));
		if(fxTargetDirectory.getValue() != null && !fxTargetDirectory.getValue().equals(""))
			dc.setInitialDirectory(new File(fxTargetDirectory.getValue()));
		File dir;
		if((dir = dc.showDialog(_mainAppl.getMainWindow())) != null)
			return dir.getAbsolutePath();
		return "";
	}

	@FXML
	protected void fxClearList() {
		fxFileList.getItems().removeAll(fxFileList.getItems());
	}

	@FXML
	protected void fxListMoveUp() {
		if(fxFileList.getSelectionModel().getSelectedItem() != null) {
			File currentItem = fxFileList.getSelectionModel().getSelectedItem();
			int currentItemIndex = fxFileList.getItems().indexOf(currentItem);
			if(currentItemIndex > 0)
				try {
					File tmp = fxFileList.getItems().set(currentItemIndex, fxFileList.getItems().get(currentItemIndex - 1));
					fxFileList.getItems().set(currentItemIndex - 1, tmp);
					fxFileList.getSelectionModel().select(currentItemIndex - 1);
				}
				catch(Exception e) {}
		}
	}

	@FXML
	protected void fxListMoveDown() {
		if(fxFileList.getSelectionModel().getSelectedItem() != null) {
			File currentItem = fxFileList.getSelectionModel().getSelectedItem();
			int currentItemIndex = fxFileList.getItems().indexOf(currentItem);
			if(currentItemIndex < fxFileList.getItems().size())
				try {
					File tmp = fxFileList.getItems().set(currentItemIndex, fxFileList.getItems().get(currentItemIndex + 1));
					fxFileList.getItems().set(currentItemIndex + 1, tmp);
					fxFileList.getSelectionModel().select(currentItemIndex + 1);
				}
				catch(Exception e) {}
		}
	}

	@FXML
	protected void fxShowTooltip(MouseEvent e) {
		Button b = (Button)e.getSource();
		// Tooltip.show takes screen coordinates: scene position plus the scene's offset in the
		// window plus the window position, shifted 10 px right and 18 px down.
		Point2D p = b.localToScene(0, 0);
		b.getTooltip().show(b, p.getX() + b.getScene().getX() + b.getScene().getWindow().getX() + 10, p.getY() + b.getScene().getY() + b.getScene().getWindow().getY() + 18);
	}

	@FXML
	protected void fxHideTooltip(MouseEvent e) {
		((Button)e.getSource()).getTooltip().hide();
	}

	@FXML
	protected void fxStartCopying() {

		// check the input values
		File targetDir = getTargetDirectory(fxTargetDirectory.getValue());

		// no use to continue, when the target is not a directory or it's not writable
		if(targetDir == null || !targetDir.isDirectory()) {
			handleTargetIsNoDirectoryException();
			return;
		}

		if(!targetDir.canWrite()) {
			handleTargetDirNotWritableException();
			return;
		}

		// A fresh list per run, so files skipped in an earlier run are not reported again.
		_skippedFiles = new ArrayList<File>();

		// disable the target directory selector
		fxTargetDirectory.setDisable(true);
		// can't queue more files during copying
		fxStartCopying.setDisable(true);

		// store the directory for later reuse
		storeTargetDirectory();

		// start copying all files in the list
		copyFile(targetDir);
	}

	/**
	 * Since the files should be copied one-by-one, this method will be started again
	 * after each file until the last file is done
	 *
	 * @param targetDir The user selected target directory all files should be copied to
	 */
	private void copyFile(File targetDir) {

		// The loop keeps taking files from the queue until one is ready to copy or the queue is
		// empty.
		boolean skipFile;

		File tmpSourceFile;

		do {
			skipFile = false;

			// nothing to do if the queue is empty
			if(fxFileList.getItems().size() == 0) {
				copyingFinished();
				return;
			}

			// store the reference to the current file (needed for cancels and resets)
			tmpSourceFile = fxFileList.getItems().get(0);
			// The file leaves the queue before copying; cancel and abort put it back at index 0,
			// and success never puts it back.
			fxFileList.getItems().remove(0);

			// create a new copy task for the current file
			_task = new CopyFile(tmpSourceFile, targetDir);


			// A destination that cannot be written always opens the dialog, whatever overwrite
			// mode is configured.
			if(_task.destinationExists() || !_task.destinationWritable()) {
				OverwriteMode om = FileCopy.getConfig().getOverWriteMode();
				if(om == OverwriteMode.Ask || !_task.destinationWritable())
					om = showOverwriteDialog(tmpSourceFile.getName(), _task.destinationWritable());

				// Rename leaves the switch, renames and exits the loop; Overwrite's continue jumps
				// to the while check with skipFile false, so the file is copied unchanged; Skip
				// and the default set skipFile, and the next queued file is tried. Files dropped
				// this way are not added to _skippedFiles.
				switch(om) {
				case Rename:
					break;
				case Overwrite:
					continue;
				case Skip:
					skipFile = true;
					break;
				default:
					skipFile = true;
					continue;
				}
				_task.renameDestination();
			}
		} while(skipFile);

		// copy the tmp reference to be able to get a final variable
		final File sourceFile = tmpSourceFile;

		// Needs _task to be assigned already, because the progress controls bind to its
		// properties.
		displayProgress(sourceFile.getAbsolutePath(), true, false);

		// All handlers are attached before the thread starts, so no state change is missed.
		_taskThread = new Thread(_task);

		// Task handlers run on the JavaFX application thread, so the next copyFile call can update
		// controls and show dialogs.
		_task.setOnSucceeded(new EventHandler<WorkerStateEvent>() {

			@Override
			public void handle(WorkerStateEvent event) {
				// reset the copy progress and copy the next file
				displayProgress("", false, false);
				copyFile(targetDir);
			}
		});

		_task.setOnCancelled(new EventHandler<WorkerStateEvent>() {

			// Cancel button will stop the thread and clear all progress indicators
			@Override
			public void handle(WorkerStateEvent event) {
				// re-add the cancelled file to the list
				fxFileList.getItems().add(0, sourceFile);

				// reset the progress indicators
				displayProgress(_locale.getString("cancelCopying.label"), false, true);

				// make elements available again
				copyingFinished();
			}
		});

		_task.setOnFailed(new EventHandler<WorkerStateEvent>() {

			@Override
			public void handle(WorkerStateEvent event) {
				// check the user selection to decide the next step

				switch(FileCopy.getConfig().getOnErrorMode()) {
				// Failed files are gathered and appended to the end of the queue when the run
				// finishes.
				case Skip:
					// simply continue with the next file
					if(logger != null)
						logger.error(String.format(_locale.getString("errorMessage.copyingFailed"), sourceFile.getAbsolutePath()));
					_skippedFiles.add(sourceFile);
					displayProgress("", false, false);	// reset copy progress
					copyFile(targetDir);
					break;
				case Abort:
					// re-add the failed file to the list
					fxFileList.getItems().add(0, sourceFile);
					// send an error message
					handleCopyingFailedException(sourceFile.getAbsolutePath());
					// make elements available again
					copyingFinished();
					break;
				}
			}
		});

		// start copying in a seperate thread
		_taskThread.start();
	}

	/**
	 * Runs at the end of every run, whether the queue emptied, the copy was cancelled or it was
	 * aborted after an error.
	 */
	private void copyingFinished() {
		// check skipped files
		if(_skippedFiles.size()> 0) {
			handleSkippedFiles();
			// add the skipped files back to the list
			for(final File skippedFile : _skippedFiles)
				fxFileList.getItems().add(skippedFile);
		}

		// get the elements available again
		fxTargetDirectory.setDisable(false);
		fxStartCopying.setDisable(false);
	}

	@FXML
	protected void fxPauseCopying(ActionEvent event) {
		// Only acts while a copy task is running; the button label switches to the action a second
		// click would take.
		if(_task != null && _task.isRunning()) {
			if(_task.isPaused()) {
				_task.resume();
				((Button)event.getTarget()).setText(_locale.getString("pauseCopying.button"));
			}
			else {
				_task.pause();
				((Button)event.getTarget()).setText(_locale.getString("resumeCopying.button"));
			}
		}
	}

	@FXML
	protected void fxCancelCopying() {
		// The running copy is interrupted; the cancel handler then requeues the file at the front.
		if(_task != null && _task.isRunning())
			_task.cancel(true);
		// A cancelled paused copy leaves the button to pause the next run.
		fxPauseCopying.setText(_locale.getString("pauseCopying.button"));
	}

	@FXML
	protected void fxCommitConfig() {

		// Returns early when the controls have not been injected.
		if(fxDefaultTargetDirectory == null)
			return;

		// Changes only the configuration in memory; fxSaveConfig writes it to disk.
		FileCopy.getConfig().setDefaultDirectory(fxDefaultTargetDirectory.getText());
		FileCopy.getConfig().setOverWriteMode(fxOverwriteMode.getValue());
		FileCopy.getConfig().setOnErrorMode(fxOnErrorMode.getValue());
		FileCopy.getConfig().setKeepTimestamp(fxKeepTimeStamp.isSelected());
		FileCopy.getConfig().setTrayIcon(fxTrayIcon.isSelected());
		FileCopy.getConfig().setWriteLog(fxWriteLog.isSelected());
		FileCopy.getConfig().setRememberDirectories(fxRememberDirectories.getText());
	}

	@FXML
	protected void fxSaveConfig() {
		fxCommitConfig();
		ConfigurationReader.writeConfiguration(FileCopy.getConfig());
	}

	@FXML
	protected void fxRestoreConfig() {
		// Reloads from disk, discarding settings committed but not saved.
		FileCopy.setConfig(ConfigurationReader.readConfiguration());
		fxDefaultTargetDirectory.setText(FileCopy.getConfig().getDefaultDirectory());
		fxRememberDirectories.setText(String.valueOf(FileCopy.getConfig().getRememberDirectories()));
		fxOverwriteMode.setValue(FileCopy.getConfig().getOverWriteMode());
		fxOnErrorMode.setValue(FileCopy.getConfig().getOnErrorMode());
		fxKeepTimeStamp.setSelected(FileCopy.getConfig().getKeepTimestamp());
		fxTrayIcon.setSelected(FileCopy.getConfig().getTrayIcon());
		fxWriteLog.setSelected(FileCopy.getConfig().getWriteLog());
	}

	@FXML
	protected void fxOpenHyperlinkMailto(ActionEvent event) {
		try {
			// The link text is used as the address; errors opening the mail client are ignored.
			Desktop.getDesktop().browse(new URI(new StringBuilder("mailto:").append(((Hyperlink)event.getSource()).getText()).toString()));
		}
		catch(Exception e) {}
	}

	@FXML
	protected void fxOpenHyperlink(ActionEvent event) {
		try {
			Desktop.getDesktop().browse(new URI(((Hyperlink)event.getSource()).getText()));
		}
		catch(Exception e) {
			if(logger != null)
				logger.error(_locale.getString("errorMessate.cannotOpenHyperlink"), e);
		}
	}


	/****************************/
	/* Private methods          */
	/****************************/

	private File getTargetDirectory(String dir) {
		if(dir == null || dir.equals(""))
			return null;

		File directory = new File(dir);
		if(directory.isDirectory())
			return directory;

		return null;
	}

	/**
	 * Keeps a most-recently-used list. With a limit of 3 and [a, b, c], choosing d gives [d, a, b,
	 * c], trimmed to [d, a, b]; choosing b gives [b, a, c].
	 */
	private void storeTargetDirectory() {
		String targetDirectory = fxTargetDirectory.getValue();

		// remove target directory from combo box list
		fxTargetDirectory.getItems().remove(targetDirectory);
		// add directory to first position in list
		fxTargetDirectory.getItems().add(0, targetDirectory);

		// remove the oldest items if the combo box contains more values that remember settings indicates
		while(fxTargetDirectory.getItems().size() > FileCopy.getConfig().getRememberDirectories())
			fxTargetDirectory.getItems().remove(fxTargetDirectory.getItems().size() - 1);

		// Set again because removing the selected entry from the items may clear the combo box
		// value.
		fxTargetDirectory.setValue(targetDirectory);

		// store the user selected target directory
		Configuration config = ConfigurationReader.readConfiguration();
		config.setTargetDirectories(new ArrayList<String>(fxTargetDirectory.getItems()));

		FileCopy.getConfig().setTargetDirectories(config.getTargetDirectories());
		ConfigurationReader.writeConfiguration(config);
	}

	/**
	 * An empty text shows the "finished" label. copying binds the controls to the current task,
	 * otherwise they are unbound; reset also clears the values, and without it the last values
	 * stay on screen.
	 */
	private void displayProgress(String text, boolean copying, boolean reset) {
		if(text.equals(""))
			fxFileCopyingLabel.setText(_locale.getString("fileCopying.label.finished"));
		else if(!copying)
			fxFileCopyingLabel.setText(text);
		else
			fxFileCopyingLabel.setText(new StringBuilder(_locale.getString("fileCopying.label")).append(" ").append(text).append(" ...").toString());

		if(copying) {
			fxFileCopyingProgress.progressProperty().bind(_task.progressProperty());
			fxFileCopyingProgressLabel.textProperty().bind(_task.percentCompleteProperty());
			fxProgressTime.textProperty().bind(_task.timeRunningProperty());
			fxProgressSpeed.textProperty().bind(_task.copyingSpeedProperty());
		}
		else {
			// A bound property cannot be set, so unbinding has to come before the reset below.
			fxFileCopyingProgress.progressProperty().unbind();
			fxFileCopyingProgressLabel.textProperty().unbind();
			fxProgressTime.textProperty().unbind();
			fxProgressSpeed.textProperty().unbind();
			if(reset) {
				fxFileCopyingProgress.setProgress(0);
				fxFileCopyingProgressLabel.setText("");
				fxProgressTime.setText("");
				fxProgressSpeed.setText("");
			}
		}
	}


	/****************************/
	/* Dialogs                  */
	/****************************/

	/**
	 * Show a dialog for each existing file in the target directory

	 * @return The user selection to overwrite the file, rename it or skip this file
	 */
	private OverwriteMode showOverwriteDialog(String fileName, boolean destinationWritable) {

		// get the reference to the stages and set the position of the modal dialog
		Stage stage = _mainAppl.getMainWindow();
		Stage dialog = _mainAppl.getDialog(FileCopy.DialogType.OverwriteDialog);
		OverwriteController controller = (OverwriteController) _mainAppl.getDialogController();
		stage.getScene().getRoot().setEffect(new BoxBlur());

		// Centres the dialog on the main window: x 100 and width 800 give 100 + (800 - 385) / 2 =
		// 307.5.
		dialog.setX(stage.getX() + ((stage.getWidth() - OverwriteController.dialogWidth) / 2));
		dialog.setY(stage.getY() + ((stage.getHeight() - OverwriteController.dialogHeight) / 2));

		controller.setDestinationWritable(destinationWritable);
		String label = String.format(_locale.getString("overwriteDialog.label"), fileName);
		if(!destinationWritable)
			label = new StringBuilder(label).append("\n").append(_locale.getString("overwriteDialog.label.notWritable")).toString();
		controller.setLabel(label);

		// wait until the user has finished
		dialog.showAndWait();

		OverwriteMode om = controller.getOverwriteMode();
		// Brings the settings selector back in line with the configured overwrite mode.
		fxOverwriteMode.setValue(FileCopy.getConfig().getOverWriteMode());
		// The blur set above is removed only after the dialog has closed.
		stage.getScene().getRoot().setEffect(null);

		return om;
	}

	/**
	 * Display error message dialogs
	 * @param errorMessage The message shown in the dialog
	 */
	private void showErrorDialog(String errorMessage) {
		// get the reference to the stages and set the position of the modal dialog
		Stage stage = _mainAppl.getMainWindow();
		Stage dialog = _mainAppl.getDialog(FileCopy.DialogType.ErrorMessage);
		IDialogController controller = _mainAppl.getDialogController();
		stage.getScene().getRoot().setEffect(new BoxBlur());

		dialog.setX(stage.getX() + ((stage.getWidth() - ErrorMessageController.dialogWidth) / 2));
		dialog.setY(stage.getY() + ((stage.getHeight() - ErrorMessageController.dialogHeight) / 2));

		controller.setLabel(errorMessage);

		// wait until the user has finished
		dialog.showAndWait();

		stage.getScene().getRoot().setEffect(null);
	}

	private void handleSkippedFiles() {
		showErrorDialog(_locale.getString("errorMessage.skippedFiles"));
	}

	private void handleTargetIsNoDirectoryException() {
		showErrorDialog(_locale.getString("errorMessage.noTargetDir"));
	}

	private void handleTargetDirNotWritableException() {
		showErrorDialog(_locale.getString("errorMessage.targetDirNotWritable"));
	}

	private void handleCopyingFailedException(String fileName) {
		showErrorDialog(String.format(_locale.getString("errorMessage.copyingFailed"), fileName));
	}
}
