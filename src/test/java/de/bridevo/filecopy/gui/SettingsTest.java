/*
 * Changes every settings field on the second tab and checks where the values end up: in the
 * running configuration when the tab is left, in FileCopy.xml on Save, and back at the file's
 * values on Restore. edit and assertSettings share one boolean that sets on-error mode, timestamp,
 * tray and log together, so two calls cover both states of each field. Save and Restore are
 * clicked without waiting, and an empty waitFor then makes sure the click's FX task has run before
 * asserting.
 */
package de.bridevo.filecopy.gui;

import static de.bridevo.filecopy.gui.FxHelper.*;
import static org.junit.jupiter.api.Assertions.*;

import de.bridevo.filecopy.utils.Configuration;
import de.bridevo.filecopy.utils.ConfigurationReader;
import de.bridevo.filecopy.utils.OnErrorMode;
import de.bridevo.filecopy.utils.OverwriteMode;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Settings section: leaving it applies, Save writes, Restore reloads. */
@SuppressWarnings("unchecked")
class SettingsTest {

	@TempDir
	Path dir;

	/** Opens the Settings section, fills every field and leaves the section again. */
	private void edit(FileCopy app, String remember, OverwriteMode overwrite, boolean flags) throws Exception {
		fx(() -> {
			TabPane tabs = (TabPane)app.getMainWindow().getScene().getRoot();
			// Tab 1 is Settings; switching back to tab 0 at the end is what applies the fields.
			tabs.getSelectionModel().select(1);
			((TextField)node(app, "fxDefaultTargetDirectory")).setText(dir.toString());
			((TextField)node(app, "fxRememberDirectories")).setText(remember);
			((ChoiceBox<OverwriteMode>)node(app, "fxOverwriteMode")).setValue(overwrite);
			((ChoiceBox<OnErrorMode>)node(app, "fxOnErrorMode")).setValue(flags ? OnErrorMode.Skip : OnErrorMode.Abort);
			((CheckBox)node(app, "fxKeepTimeStamp")).setSelected(!flags);
			((CheckBox)node(app, "fxTrayIcon")).setSelected(flags);
			((CheckBox)node(app, "fxWriteLog")).setSelected(flags);
			tabs.getSelectionModel().select(0);
			return null;
		});
	}

	private static void assertSettings(Configuration c, String dir, int remember, OverwriteMode overwrite, boolean flags) {
		// Compares all seven values as one list, so a mismatch shows every field side by side.
		assertEquals(List.of(dir, remember, overwrite, flags ? OnErrorMode.Skip : OnErrorMode.Abort, !flags, flags, flags),
				List.of(c.getDefaultDirectory(), c.getRememberDirectories(), c.getOverWriteMode(), c.getOnErrorMode(),
						c.keepTimestamp(), c.showTrayIcon(), c.writeLog()));
	}

	@Test
	void leavingSettingsAppliesEveryFieldAndRememberTrimsTheList() throws Exception {
		Path target = Files.createDirectories(dir.resolve("target"));
		File a = Files.writeString(dir.resolve("a.txt"), "a").toFile();
		FileCopy app = start("<targetDirectories><directory>/x</directory></targetDirectories>", target.toString());
		// Remember 1 with /x remembered: after a run to target, only target is kept.
		edit(app, "1", OverwriteMode.Rename, true);
		assertSettings(FileCopy.getConfig(), dir.toString(), 1, OverwriteMode.Rename, true);

		copy(app, a);
		waitForRunEnd(app);
		assertEquals(List.of(target.toString()), fx(() -> List.copyOf(((ComboBox<String>)node(app, "fxTargetDirectory")).getItems())));
	}

	@Test
	void saveWritesEveryFieldForTheNextStart() throws Exception {
		FileCopy app = start(null, dir.toString());
		edit(app, "3", OverwriteMode.Skip, true);
		click(app, text("settings.save"));
		waitFor(() -> true); // the click has run
		assertSettings(ConfigurationReader.readConfiguration(), dir.toString(), 3, OverwriteMode.Skip, true);
	}

	@Test
	void restoreDiscardsAppliedChanges() throws Exception {
		FileCopy app = start("<rememberDirectories>4</rememberDirectories><overWriteMode>Overwrite</overWriteMode>", dir.toString());
		edit(app, "7", OverwriteMode.Skip, true);
		click(app, text("settings.restore"));
		waitFor(() -> true); // the click has run
		// Restore drops the applied edits and refills the fields from the file; the file never set
		// a default folder, so it is empty again.
		assertSettings(FileCopy.getConfig(), "", 4, OverwriteMode.Overwrite, false);
		assertEquals("4", fx(() -> ((TextField)node(app, "fxRememberDirectories")).getText()));
		assertEquals(OverwriteMode.Overwrite, fx(() -> ((ChoiceBox<OverwriteMode>)node(app, "fxOverwriteMode")).getValue()));
		assertEquals("", fx(() -> ((TextField)node(app, "fxDefaultTargetDirectory")).getText()));
	}
}
