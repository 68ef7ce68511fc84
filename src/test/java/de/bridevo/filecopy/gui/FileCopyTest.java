/*
 * Checks the program as a whole after start: the launch through main and its window, the dialog
 * controllers, the tray icon, the log and the About links. launchOnce runs main once for the JVM;
 * each later start rewrites FileCopy.xml and opens a new main window on the FX thread. The tray
 * and log tests read the AWT system tray and FileCopy.log in the working directory.
 */
package de.bridevo.filecopy.gui;

import static de.bridevo.filecopy.gui.FxHelper.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The start, the dialogs, and the tray, log and About of the started program. */
class FileCopyTest {

	@TempDir
	Path dir;

	@Test
	void mainShowsTheWindowAndEachDialogLoadsWithItsController() throws Exception {
		launchOnce();
		// The version is read from classes/VERSION relative to the working directory, and the
		// title must show it.
		String version = Files.readAllLines(new File("classes/VERSION").toPath()).get(0);
		assertEquals("FileCopy (v" + version + ")", fx(() -> launched.getTitle()));
		// The launch wrote this default folder into the configuration and passed no argument, so
		// it becomes the target.
		assertEquals(DEFAULT_DIRECTORY, fx(() -> ((ComboBox<?>)launched.getScene().lookup("#fxTargetDirectory")).getValue()));

		FileCopy app = start(null, dir.toString());
		assertEquals(dir.toString(), fx(() -> ((ComboBox<?>)node(app, "fxTargetDirectory")).getValue()));
		fx(() -> {
			// Run on the FX thread because loading a dialog builds scene nodes;
			// getDialogController gives the controller of the dialog loaded last.
			app.getDialog(FileCopy.DialogType.ErrorMessage);
			assertTrue(app.getDialogController() instanceof ErrorMessageController);
			app.getDialog(FileCopy.DialogType.OverwriteDialog);
			assertTrue(app.getDialogController() instanceof OverwriteController);
			return null;
		});
	}

	@Test
	void trayKeepsTheProgramWhenTheWindowCloses() throws Exception {
		launchOnce();
		// Set to true first, so that the next assertion proves the tray setting turns it off.
		fx(() -> { Platform.setImplicitExit(true); return null; });
		FileCopy app = start("<trayIcon>true</trayIcon>", dir.toString());
		assertFalse(Platform.isImplicitExit());
		String title = "FileCopy (v" + FileCopy.getVersion() + ")";
		// Picks this program's menu among the tray icons by its first item, the title.
		PopupMenu menu = List.of(SystemTray.getSystemTray().getTrayIcons()).stream().map(TrayIcon::getPopupMenu)
				.filter(m -> m.getItem(0).getLabel().equals(title)).findFirst().orElseThrow();
		List<String> labels = new ArrayList<>();
		for (int i = 0; i < menu.getItemCount(); i++)
			labels.add(menu.getItem(i).getLabel());
		assertEquals(List.of(title, "-", text("sysTray.open"), text("sysTray.exit")), labels);
		assertFalse(menu.getItem(0).isEnabled());

		assertFalse(fx(() -> {
			// With the tray on, closing hides the window but does not end the program.
			app.getMainWindow().fireEvent(new WindowEvent(app.getMainWindow(), WindowEvent.WINDOW_CLOSE_REQUEST));
			return app.getMainWindow().isShowing();
		}));
		Thread.sleep(500);
		MenuItem open = menu.getItem(2);
		// The AWT item is fired directly; it reopens the window on the FX thread, hence the wait.
		open.dispatchEvent(new ActionEvent(open, ActionEvent.ACTION_PERFORMED, open.getActionCommand()));
		waitFor(() -> app.getMainWindow().isShowing());
	}

	@Test
	void logGetsTheFailedCopy() throws Exception {
		// Never created, so its copy fails, and Skip ends the run with a summary instead of
		// aborting it.
		File gone = dir.resolve("gone.txt").toFile();
		FileCopy app = start("<writeLog>true</writeLog><onErrorMode>Skip</onErrorMode>", dir.toString());
		copy(app, gone);
		click(dialog(app, "fxErrorMessage", text("errorMessage.skippedFiles")), text("errorDialog.ok"));
		waitForRunEnd(app);
		assertTrue(Files.readString(Path.of("FileCopy.log")).contains(String.format(text("errorMessage.copyingFailed"), gone.getAbsolutePath())));
	}

	@Test
	void aboutShowsTheVersionAndLogsALinkThatCannotOpen() throws Exception {
		FileCopy app = start("<writeLog>true</writeLog>", dir.toString());
		assertEquals("(" + FileCopy.getVersion() + ")", fx(() -> ((Label)node(app, "fxAboutVersion")).getText()));
		fx(() -> {
			app.getMainWindow().getScene().getRoot().lookupAll(".hyperlink").stream()
					.filter(n -> ((Hyperlink)n).getText().startsWith("https://")).forEach(n -> ((Hyperlink)n).fire());
			return null;
		});
		// No browser here: the link's error reaches the log.
		assertTrue(Files.readString(Path.of("FileCopy.log")).contains(text("errorMessate.cannotOpenHyperlink")));
	}
}
