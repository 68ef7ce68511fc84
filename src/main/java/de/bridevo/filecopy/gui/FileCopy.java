/*
 * Starts the JavaFX file-copy application and manages its windows. The static main reads the
 * version resource, the configuration and the locale bundle, then launches JavaFX. start then
 * builds the main window from FXML, optionally installs an AWT tray icon, and creates one modal
 * dialog Stage. getDialog reuses that one Stage and reloads it with the overwrite or error-message
 * FXML on each call, replacing the shared dialog controller. Because of this, callers must call
 * getDialogController after getDialog to get the controller matching the scene now shown.
 */
package de.bridevo.filecopy.gui;

import de.bridevo.filecopy.utils.Configuration;
import de.bridevo.filecopy.utils.ConfigurationReader;

import java.awt.AWTException;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Read / Copy files with FileCopy.
 * 
 */
public class FileCopy extends Application
{
	// Private

	private static String _version;
	private Stage _mainWindow;
	private FileCopyController _mainController;
	private Stage _dialog;
	private IDialogController _dialogController;
	private static Configuration _config;
	/**
	 * Passed as FXML resources and used for the tray menu texts.
	 */
	public static ResourceBundle _locale;

	// Logger

	private static Logger logger = null;

	// Constants

	private static final double WINDOW_WIDTH = 550;
	private static final double WINDOW_HEIGHT = 390;


	// Get / Set

	public static String getVersion()
	{
		return _version;
	}

	public static Configuration getConfig()
	{
		return _config;
	}

	public static void setConfig(Configuration _config)
	{
		FileCopy._config = _config;
	}

	public static ResourceBundle getLocale()
	{
		return _locale;
	}

	/**
	 * Only the first command line argument is kept; initFileCopy passes it to the main controller.
	 */
	private static String _argDirectory;


	/**
	 * Main method.
	 *
	 * @param args the command line arguments
	 */
	public static void main(String[] args)
	{
		try (InputStream versionFile = FileCopy.class.getClassLoader().getResourceAsStream("VERSION");
				InputStreamReader versionReader = new InputStreamReader(versionFile);
				BufferedReader versionBufferedReader = new BufferedReader(versionReader))
		{
			// Read version number from file.

			_version = versionBufferedReader.readLine();
		}
		catch (IOException e)
		{
			if (logger != null)
			{
				logger.error("Error reading version file: ", e);
			}

			_version = "0.0.0";
		}


		// Check for command line arguments.
		if (args.length > 0)
		{
			_argDirectory = args[0];
		}

		
		// Read configuration.

		_config = ConfigurationReader.readConfiguration();

		// The logger is created only when the configuration enables logging; every later log call
		// is skipped through its null check otherwise.
		if (_config.writeLog())
		{
			logger = LoggerFactory.getLogger(FileCopy.class);
		}
		
		_locale = ResourceBundle.getBundle("de.bridevo.filecopy.gui.locale.FileCopy", Locale.getDefault());

		// JavaFX creates its own Application instance and calls start on it, so the values read
		// above are kept in static fields rather than instance fields.
		launch(args);
	}

	/**
	 * Start method.
	 */
	@Override
	public void start(Stage stage)
	{
		_mainWindow = stage;

		try
		{
			_mainWindow.setTitle("FileCopy" + " (v" + _version + ")");

			_mainWindow.setResizable(false);

			// Set application icon.

			_mainWindow.getIcons().add(new Image("images/icons/filecopy_16.png"));
			_mainWindow.getIcons().add(new Image("images/icons/filecopy_32.png"));
			_mainWindow.getIcons().add(new Image("images/icons/filecopy_24.png"));
			_mainWindow.getIcons().add(new Image("images/icons/filecopy_64.png"));

			_mainWindow.setMinWidth(WINDOW_WIDTH);
			_mainWindow.setMinHeight(WINDOW_HEIGHT);
	
			initFileCopy();

			// Both conditions must hold. The tray icon is the only way back to a window hidden by
			// its close button.
			if (SystemTray.isSupported() && _config.showTrayIcon())
			{
				// Without this, hiding the last window would end the JavaFX runtime while the tray
				// icon still offers to reopen it.
				Platform.setImplicitExit(false);

				setTrayIcon(stage);
			}

			_mainWindow.show();
			
			// One transparent, window-modal Stage owned by the main window serves every dialog.
			// Only its scene and controller change between uses.
			_dialog = new Stage(StageStyle.TRANSPARENT);
			_dialog.initModality(Modality.WINDOW_MODAL);
			_dialog.initOwner(_mainWindow);
	
			initOverwriteDialog();

		}
		catch (Exception e)
		{
			if (logger != null)
			{
				logger.error("Exception starting EWBEntityTransferService: ", e);
			}
		}
	}



	private void initFileCopy()
	{
		try
		{
			// getSceneContent sets the scene on the main window and returns the FXML controller,
			// which must be a FileCopyController.
			_mainController = (FileCopyController)getSceneContent(_mainWindow, "FileCopy.fxml");
			_mainController.setMainGui(this);


			// Directory given on the command line?
			if(_argDirectory != null)
			{
				_mainController.setTargetDirectory(_argDirectory);
			}
		}
		catch (Exception e)
		{
			if (logger != null)
			{
				logger.error("Exception opening file copy window: ", e);
			}
		}
	}

	private void initOverwriteDialog()
	{
		try
		{
			FXMLLoader loader = new FXMLLoader();
			loader.setBuilderFactory(new JavaFXBuilderFactory());
			loader.setLocation(getClass().getResource("OverwriteDialog.fxml"));
		    loader.setResources(_locale);
			Parent page = loader.load();
			// The dialog's own size constants are used. The transparent fill matches the
			// transparent stage style, so only the styled content is visible.
			Scene scene = new Scene(page, OverwriteController.dialogWidth, OverwriteController.dialogHeight);
			scene.setFill(Color.TRANSPARENT);
	
			_dialog.setScene(scene);
			_dialog.sizeToScene();
	
			_dialog.getScene().getStylesheets().add("FileCopy.css");
			_dialog.getScene().getStylesheets().add("Dialog.css");
			
			_dialogController = (OverwriteController)loader.getController();
			_dialogController.setDialog(_dialog);
		}
		catch (Exception e)
		{
			if (logger != null)
			{
				logger.error("Exception opening overwrite dialog: ", e);
			}
		}
	}

	private void initErrorMessageDialog()
	{
		try
		{
			FXMLLoader loader = new FXMLLoader();
			loader.setBuilderFactory(new JavaFXBuilderFactory());
			loader.setLocation(getClass().getResource("ErrorMessageDialog.fxml"));
		    loader.setResources(_locale);
			Parent page = loader.load();
			Scene scene = new Scene(page, ErrorMessageController.dialogWidth, ErrorMessageController.dialogHeight);
			scene.setFill(Color.TRANSPARENT);
	
			_dialog.setScene(scene);
			_dialog.sizeToScene();
	
			_dialog.getScene().getStylesheets().add("FileCopy.css");
			_dialog.getScene().getStylesheets().add("Dialog.css");
			
			// The controller is assigned through the IDialogController type.
			// ErrorMessageController implements it, so setDialog and setLabel reach the error
			// dialog.
			_dialogController = loader.getController();
			_dialogController.setDialog(_dialog);
		}
		catch (Exception e)
		{
			if (logger != null)
			{
				logger.error("Exception opening overwrite dialog: ", e);
			}
		}
	}

	/**
	 * Builds a scene at the main window size with only FileCopy.css. It returns the loader's
	 * controller, so the caller must cast it to the expected type.
	 */
	private Initializable getSceneContent(Stage stage, String fxml) throws IOException
	{
		FXMLLoader loader = new FXMLLoader();
		loader.setBuilderFactory(new JavaFXBuilderFactory());
		loader.setLocation(getClass().getResource(fxml));
	    loader.setResources(_locale);
		Parent page = loader.load();
		Scene scene = new Scene(page, WINDOW_WIDTH, WINDOW_HEIGHT);

		stage.setScene(scene);
		stage.sizeToScene();

		stage.getScene().getStylesheets().add("FileCopy.css");

		return loader.getController();
	}
	
	public Stage getMainWindow()
	{
		return _mainWindow;
	}

	public enum DialogType
	{
		OverwriteDialog,
		ErrorMessage
	}
	
	public Stage getDialog(DialogType dialogType)
	{
		// Each call reloads the FXML, so a dialog starts from a freshly loaded scene every time it
		// is requested.
		switch (dialogType)
		{
			case OverwriteDialog:
				initOverwriteDialog();
				break;
			case ErrorMessage:
				initErrorMessageDialog();
				break;
			default:
				break;
		}
		
		return _dialog;
	}

	public IDialogController getDialogController()
	{
		return _dialogController;
	}
	
	/**
	 * Set tray icon.
	 *
	 * @param window The application window.
	 */
	private void setTrayIcon(Stage window)
	{
		SystemTray sTray = SystemTray.getSystemTray();

		// TrayIcon needs a java.awt.Image, so the icon is loaded again through AWT. The leading
		// slash makes the resource path absolute rather than relative to this package.
		java.awt.Image image = Toolkit.getDefaultToolkit().createImage(getClass().getResource("/images/icons/filecopy_16.png"));

		ActionListener listenerShow = new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// AWT menu listeners run on the AWT event thread, while a JavaFX Stage may only be
				// touched on the JavaFX thread, hence runLater.
				Platform.runLater(new Runnable()
				{
					@Override
					public void run()
					{
						window.show();
					}
				});
			}
		};

		ActionListener listenerClose = new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Implicit exit is off, so the process has to be ended explicitly.
				System.exit(0);
			}
		};

		// Closing the window only hides it, so the application keeps running in the tray.
		window.setOnCloseRequest(new EventHandler<WindowEvent>()
		{
			@Override
			public void handle(WindowEvent event)
			{
				window.hide();
			}
		});

		PopupMenu popup = new PopupMenu();

		// Programm title.

		MenuItem title = new MenuItem("FileCopy" + " (v" + _version + ")");
		// Disabled, the title is shown in the menu but cannot be clicked.
		title.setEnabled(false);

		// Open

		MenuItem showItem = new MenuItem(_locale.getString("sysTray.open"));

		// Exit

		MenuItem exitItem = new MenuItem(_locale.getString("sysTray.exit"));

		showItem.addActionListener(listenerShow);
		exitItem.addActionListener(listenerClose);

		popup.add(title);
		popup.addSeparator();
		popup.add(showItem);
		popup.add(exitItem);

		TrayIcon icon = new TrayIcon(image, "FileCopy", popup);

		// add icon

		try
		{
			sTray.add(icon);
		}
		catch (AWTException e)
		{
			System.err.println(e);
		}
	}


}
