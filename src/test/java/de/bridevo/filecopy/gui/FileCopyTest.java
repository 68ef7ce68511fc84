package de.bridevo.filecopy.gui;

import static de.bridevo.filecopy.gui.FxHelper.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;

import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.Test;

/** The start, the dialogs, and the tray, log and About of a started FileCopy. */
class FileCopyTest {

	@Test
	void startShowsMainWindowAndEachDialogWithItsController() throws Exception {
		FileCopy app = start(null);
		fx(() -> {
			assertTrue(app.getMainWindow().isShowing());
			assertEquals("FileCopy (v" + Files.readAllLines(new File("classes/VERSION").toPath()).get(0) + ")", app.getMainWindow().getTitle());
			assertNotNull(node(app, "fxFileList"));
			app.getDialog(FileCopy.DialogType.ErrorMessage);
			assertTrue(app.getDialogController() instanceof ErrorMessageController);
			app.getDialog(FileCopy.DialogType.OverwriteDialog);
			assertTrue(app.getDialogController() instanceof OverwriteController);
			app.getMainWindow().hide();
			return null;
		});
	}

	@Test
	void aboutShowsTheVersion() throws Exception {
		FileCopy app = start(null);
		assertEquals("(" + FileCopy.getVersion() + ")", fx(() -> ((Label)node(app, "fxAboutVersion")).getText()));
		fx(() -> { app.getMainWindow().hide(); return null; });
	}
}
