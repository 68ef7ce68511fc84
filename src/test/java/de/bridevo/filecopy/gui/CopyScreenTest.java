/*
 * Drives the Copy section of a freshly started program through its controls, then checks both the
 * screen and the files on disk. Each test builds its sources and targets under the JUnit temporary
 * folder and starts the program with FxHelper.start, passing a FileCopy.xml body and a target
 * argument. It then queues files, presses Start and waits until Start is enabled again before
 * asserting. Node access goes through fx so it runs on the FX thread, while click returns at once
 * so that a dialog opened by the click can be awaited with dialog. Some tests rely on POSIX
 * permissions, /proc/sys, mkfifo and a screen robot.
 */
package de.bridevo.filecopy.gui;

import static de.bridevo.filecopy.gui.FxHelper.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import de.bridevo.filecopy.utils.ConfigurationReader;
import de.bridevo.filecopy.utils.OnErrorMode;
import de.bridevo.filecopy.utils.OverwriteMode;

import javafx.geometry.Bounds;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.effect.BoxBlur;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.robot.Robot;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs of the Copy section, each through the started program. */
@SuppressWarnings("unchecked")
class CopyScreenTest {

	/**
	 * Per-test folder for sources, targets, the pipe and the link; FileCopy.xml and
	 * FileCopy.getConfig lie outside it, so each test sets its own configuration through start.
	 */
	@TempDir
	Path dir;

	/**
	 * Creates missing parent folders first, so names like "d/e/c.txt" build nested trees, and
	 * returns the written file so it can be queued directly.
	 */
	private File file(String name, String content) throws Exception {
		Path p = dir.resolve(name);
		Files.createDirectories(p.getParent());
		return Files.writeString(p, content).toFile();
	}

	private String read(File f) throws Exception {
		return Files.readString(f.toPath());
	}

	/**
	 * The snapshot is taken on the FX thread, and List.copyOf detaches it from the live list so
	 * that later changes by a run cannot alter what an assertion compares.
	 */
	private List<File> queue(FileCopy app) throws Exception {
		return fx(() -> List.copyOf(((ListView<File>)node(app, "fxFileList")).getItems()));
	}

	/**
	 * Drags the content from a source window onto the file list with the mouse, as a user would,
	 * and returns the transfer mode that the drop accepted, or null.
	 */
	private TransferMode drag(FileCopy app, ClipboardContent content) throws Exception {
		// Completed by the source's drag-done handler with the mode the drop accepted, which is
		// null when the file list refused the drag.
		CompletableFuture<TransferMode> done = new CompletableFuture<>();
		// The window sits at the screen's top-left corner, so screen point (100, 50), where the
		// robot presses, lies inside the 200x100 label.
		Stage source = fx(() -> {
			Stage s = new Stage();
			Label l = new Label("DRAG");
			l.setMinSize(200, 100);
			// The drag starts only once the robot moves with the button held; since COPY is the
			// only mode offered, the drop succeeds only if the list accepts COPY.
			l.setOnDragDetected(e -> {
				l.startDragAndDrop(TransferMode.COPY).setContent(content);
				e.consume();
			});
			l.setOnDragDone(e -> done.complete(e.getTransferMode()));
			s.setScene(new Scene(l, 200, 100));
			s.setX(0);
			s.setY(0);
			s.show();
			return s;
		});
		// Gives the source window time to appear on screen before the robot presses in it.
		Thread.sleep(500);
		// Screen bounds of the file list, so the robot can aim at its center wherever the main
		// window sits.
		Bounds list = fx(() -> node(app, "fxFileList").localToScreen(node(app, "fxFileList").getBoundsInLocal()));
		Robot robot = fx(() -> new Robot());
		fx(() -> { robot.mouseMove(100, 50); robot.mousePress(MouseButton.PRIMARY); return null; });
		for (int i = 1; i <= 20; i++) {
			// Straight path in 20 steps from (100, 50) to the list center; with the center at
			// (600, 400), step 10 is at (350, 225). The small steps and pauses let the drag be
			// detected and the list receive drag-over events.
			double x = 100 + (list.getCenterX() - 100) * i / 20, y = 50 + (list.getCenterY() - 50) * i / 20;
			fx(() -> { robot.mouseMove(x, y); return null; });
			Thread.sleep(40);
		}
		// Lets the last drag-over be handled before the release, so the drop lands on the list.
		Thread.sleep(300);
		fx(() -> { robot.mouseRelease(MouseButton.PRIMARY); return null; });
		// Waits at most 20 seconds for drag-done; a timeout fails the test with TimeoutException.
		TransferMode mode = done.get(20, TimeUnit.SECONDS);
		// Hides the source so it does not cover the main window in the test's next drag.
		fx(() -> { source.hide(); return null; });
		return mode;
	}

	@Test
	void droppedFilesAndFoldersAreQueuedAndOtherDragsRefused() throws Exception {
		// b, c and z lie under folder d, with c one level deeper. The expected queue a, b, c, z
		// shows the dropped file first, then the folder's files found recursively in path order,
		// so d/e/c.txt falls between d/b.txt and d/z.txt.
		File c = file("d/e/c.txt", "c"), b = file("d/b.txt", "b"), z = file("d/z.txt", "z"), a = file("a.txt", "a");
		// a folder that cannot be listed is passed over
		Files.setPosixFilePermissions(Files.createDirectories(dir.resolve("d/u/v")).getParent(), Set.of());
		// With null, FileCopy.xml is deleted, so the program runs on its defaults.
		FileCopy app = start(null, dir.toString());

		ClipboardContent files = new ClipboardContent();
		files.putFiles(List.of(a, dir.resolve("d").toFile()));
		assertEquals(TransferMode.COPY, drag(app, files));
		assertEquals(List.of(a, b, c, z), queue(app));

		ClipboardContent text = new ClipboardContent();
		// Plain text, even text naming an existing file, carries no file list, so the list refuses
		// the drop and the queue stays unchanged.
		text.putString(a.getPath());
		assertNull(drag(app, text));
		assertEquals(List.of(a, b, c, z), queue(app));
	}

	@Test
	void queueIsEditedByKeysAndButtons() throws Exception {
		// These paths need not exist, because editing the queue never touches the files.
		File a = new File("/q/a"), b = new File("/q/b"), c = new File("/q/c");
		FileCopy app = start(null, dir.toString());
		ListView<File> list = node(app, "fxFileList");
		fx(() -> list.getItems().addAll(a, b, c));
		fx(() -> { list.getSelectionModel().select(b); return null; });
		// From [a, b, c] with b selected: up gives [b, a, c], and a second up at the top changes
		// nothing. Down then gives [a, b, c] and [a, c, b], and the last down at the bottom
		// changes nothing, with the selection following b throughout.
		for (String button : List.of("fxListMoveUp", "fxListMoveUp", "fxListMoveDown", "fxListMoveDown", "fxListMoveDown"))
			fx(() -> { ((Button)node(app, button)).fire(); return null; });
		assertEquals(List.of(a, c, b), queue(app));
		assertEquals(b, fx(() -> list.getSelectionModel().getSelectedItem()));
		// One step up from the bottom swaps b back with c.
		fx(() -> { ((Button)node(app, "fxListMoveUp")).fire(); return null; });
		assertEquals(List.of(a, b, c), queue(app));
		assertEquals(b, fx(() -> list.getSelectionModel().getSelectedItem()));

		// Each key removes the selected first item: DELETE drops a, then BACK_SPACE drops b,
		// leaving [c].
		for (KeyCode key : List.of(KeyCode.DELETE, KeyCode.BACK_SPACE))
			fx(() -> {
				list.getSelectionModel().select(0);
				list.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", key, false, false, false, false));
				return null;
			});
		assertEquals(List.of(c), queue(app));
		fx(() -> { ((Button)node(app, "fxClearList")).fire(); return null; });
		assertEquals(List.of(), queue(app));

		for (String id : List.of("fxClearList", "fxListMoveUp", "fxListMoveDown")) {
			Button button = node(app, id);
			// Visibility is read in the same FX call as the event, so each tooltip must show on
			// enter and hide on exit with no delay.
			assertTrue(fx(() -> { button.fireEvent(mouse(MouseEvent.MOUSE_ENTERED)); return button.getTooltip().isShowing(); }));
			assertFalse(fx(() -> { button.fireEvent(mouse(MouseEvent.MOUSE_EXITED)); return button.getTooltip().isShowing(); }));
		}
	}

	/**
	 * Synthetic mouse event at (1, 1) with no button pressed, used here for enter and exit.
	 */
	private static MouseEvent mouse(javafx.event.EventType<MouseEvent> type) {
		return new MouseEvent(type, 1, 1, 1, 1, MouseButton.NONE, 0, false, false, false, false, false, false, false, false, false, false, null);
	}

	@Test
	void targetComesFromArgumentRememberedListOrTyping() throws Exception {
		File a = file("src/a.txt", "a");
		Path argument = Files.createDirectories(dir.resolve("argument"));
		Path remembered = Files.createDirectories(dir.resolve("remembered"));
		Path typed = Files.createDirectories(dir.resolve("typed"));
		// The argument takes precedence over both the configured default folder and the remembered
		// list; /other and /default are never used, so they need not exist.
		FileCopy app = start("<defaultDirectory>/default</defaultDirectory><targetDirectories><directory>/other</directory><directory>"
				+ remembered + "</directory></targetDirectories>", argument.toString());
		ComboBox<String> target = node(app, "fxTargetDirectory");
		assertEquals(argument.toString(), fx(() -> target.getValue()));

		// Choosing a remembered entry sets the target for the next run.
		fx(() -> { target.getSelectionModel().select(remembered.toString()); return null; });
		copy(app, a);
		waitForRunEnd(app);
		assertTrue(remembered.resolve("a.txt").toFile().exists());

		// Typed text counts only after commitValue moves the editor text into the value.
		fx(() -> { target.getEditor().setText(typed.toString()); target.commitValue(); return null; });
		copy(app, a);
		waitForRunEnd(app);
		assertTrue(typed.resolve("a.txt").toFile().exists());
	}

	@Test
	void badTargetShowsErrorAndCopiesNothing() throws Exception {
		File a = file("src/a.txt", "a");
		FileCopy app = start(null, "");
		ComboBox<String> target = node(app, "fxTargetDirectory");
		fx(() -> ((ListView<File>)node(app, "fxFileList")).getItems().add(a));
		// /proc/sys refuses writing even to root.
		for (String[] bad : new String[][] { { "", "errorMessage.noTargetDir" }, { a.getPath(), "errorMessage.noTargetDir" },
				{ "/proc/sys", "errorMessage.targetDirNotWritable" } }) {
			// An empty value and a path to a regular file both count as no target directory, while
			// /proc/sys exists but cannot be written. In each case the error must be confirmed and
			// the queued file must stay.
			fx(() -> { target.setValue(bad[0]); return null; });
			click(app, text("startCopying.button"));
			// The dialog matches only once its label shows the expected message, so a wrong
			// message times out after 20 seconds.
			click(dialog(app, "fxErrorMessage", text(bad[1])), text("errorDialog.ok"));
			waitForRunEnd(app);
			assertEquals(List.of(a), queue(app));
		}
	}

	@Test
	void queueIsCopiedInOrderWithProgressTimestampAndRememberedTarget() throws Exception {
		File a = file("src/a.txt", "first");
		// 300000 bytes, so the progress labels have time to change during this copy.
		File b = file("src/b.bin", "x".repeat(300000));
		// A fixed past modification time, so that keeping the timestamp shows up as an exact match
		// on the copy.
		Files.setLastModifiedTime(a.toPath(), FileTime.fromMillis(978307200000L));
		Path target = Files.createDirectories(dir.resolve("target"));
		// Two remembered entries with a limit of 2: after a run to target the list becomes
		// [target, /x], with the used folder in front and /y dropped.
		FileCopy app = start("<rememberDirectories>2</rememberDirectories><targetDirectories><directory>/x</directory>"
				+ "<directory>/y</directory></targetDirectories>", target.toString());
		// Synchronized because the listeners add entries on the FX thread while the test thread
		// reads them after the run.
		List<String> labels = Collections.synchronizedList(new ArrayList<>());
		List<String> progress = Collections.synchronizedList(new ArrayList<>());
		fx(() -> {
			((Label)node(app, "fxFileCopyingLabel")).textProperty().addListener((o, old, now) -> labels.add(now));
			for (String id : List.of("fxFileCopyingProgressLabel", "fxProgressTime", "fxProgressSpeed"))
				((Label)node(app, id)).textProperty().addListener((o, old, now) -> progress.add(now));
			return null;
		});
		copy(app, a, b);
		// fx is queued after the click's runLater, so it sees the state just after Start has
		// fired: Start and the target box are disabled while the run lasts.
		assertTrue(fx(() -> node(app, "fxStartCopying").isDisabled() && node(app, "fxTargetDirectory").isDisabled()));
		waitForRunEnd(app);

		assertEquals("first", read(target.resolve("a.txt").toFile()));
		assertEquals(read(b), read(target.resolve("b.bin").toFile()));
		assertEquals(978307200000L, target.resolve("a.txt").toFile().lastModified());
		assertEquals(List.of(), queue(app));
		// Each file gets one copying line, in queue order and with its absolute path, and the last
		// label text is the finished message.
		String copying = text("fileCopying.label") + " ";
		assertEquals(List.of(copying + a.getAbsolutePath() + " ...", copying + b.getAbsolutePath() + " ..."),
				labels.stream().filter(l -> l.startsWith(copying)).toList());
		assertEquals(text("fileCopying.label.finished"), labels.get(labels.size() - 1));
		// Progress shows a percentage with one decimal such as "42.5 %", a time such as "0:03",
		// and a speed ending in B/s.
		assertTrue(progress.stream().anyMatch(p -> p.matches("\\d+\\.\\d %")), progress.toString());
		assertTrue(progress.stream().anyMatch(p -> p.matches("\\d+:\\d\\d")), progress.toString());
		assertTrue(progress.stream().anyMatch(p -> p.endsWith("B/s")), progress.toString());
		assertEquals(List.of(target.toString(), "/x"), fx(() -> List.copyOf(((ComboBox<String>)node(app, "fxTargetDirectory")).getItems())));
		// The trimmed list is also written to FileCopy.xml, which readConfiguration reads anew.
		assertEquals(List.of(target.toString(), "/x"), ConfigurationReader.readConfiguration().getTargetDirectories());
	}

	@Test
	void existingDestinationAsksOverBlurredWindow() throws Exception {
		Path target = Files.createDirectories(dir.resolve("target"));
		// b (1).txt exists as well, so renaming b must choose b (2).txt.
		for (String name : List.of("a.txt", "b.txt", "b (1).txt", "c.txt"))
			Files.writeString(target.resolve(name), "old");
		// /proc/sys refuses writing even to root.
		Files.createSymbolicLink(target.resolve("d"), Path.of("/proc/sys"));
		FileCopy app = start(null, target.toString());
		// Each file whose name already exists in the target raises its own question, in queue
		// order.
		copy(app, file("src/a.txt", "new"), file("src/b.txt", "new"), file("src/c.txt", "new"), file("src/d", "new"));

		Parent ask = dialog(app, "fxOverwriteDialogLabel", String.format(text("overwriteDialog.label"), "a.txt"));
		// While a question shows, the main window's root is blurred; the last assertion checks
		// that the blur is removed afterwards.
		assertTrue(fx(() -> app.getMainWindow().getScene().getRoot().getEffect() instanceof BoxBlur));
		click(ask, text("overwriteMode.Skip"));
		click(dialog(app, "fxOverwriteDialogLabel", String.format(text("overwriteDialog.label"), "b.txt")), text("overwriteMode.Rename"));
		ask = dialog(app, "fxOverwriteDialogLabel", String.format(text("overwriteDialog.label"), "c.txt"));
		Parent last = ask;
		// Ticking this box makes the chosen answer the configured overwrite mode, as the config
		// and the Settings choice box confirm at the end.
		fx(() -> { ((CheckBox)last.lookup("#fxSetOverwriteMode")).setSelected(true); return null; });
		click(ask, text("overwriteMode.Overwrite"));
		// Not writable: asked even in mode Overwrite, which it cannot take.
		Parent notWritable = dialog(app, "fxOverwriteDialogLabel", String.format(text("overwriteDialog.label"), "d") + "\n" + text("overwriteDialog.label.notWritable"));
		// With Overwrite disabled, Rename is the way to copy d; since d has no extension, the
		// suffix goes at the end, giving d (1).
		assertTrue(fx(() -> notWritable.lookup("#fxFileOverwrite").isDisabled()));
		click(notWritable, text("overwriteMode.Rename"));
		waitForRunEnd(app);

		// a was skipped, b renamed to the first free name, c overwritten, and d renamed.
		assertEquals("old", read(target.resolve("a.txt").toFile()));
		assertEquals("old", read(target.resolve("b.txt").toFile()));
		assertEquals("new", read(target.resolve("b (2).txt").toFile()));
		assertEquals("new", read(target.resolve("c.txt").toFile()));
		assertEquals("new", read(target.resolve("d (1)").toFile()));
		assertEquals(OverwriteMode.Overwrite, FileCopy.getConfig().getOverWriteMode());
		assertEquals(OverwriteMode.Overwrite, fx(() -> ((ChoiceBox<OverwriteMode>)node(app, "fxOverwriteMode")).getValue()));
		assertNull(fx(() -> app.getMainWindow().getScene().getRoot().getEffect()));
	}

	@Test
	void configuredOverwriteModesActWithoutAsking() throws Exception {
		// The dot in the folder name must not be treated as an extension: the renamed copy of a is
		// a (1) inside it.
		Path target = Files.createDirectories(dir.resolve("target.d"));
		Files.writeString(target.resolve("a"), "old");
		// Rename comes from the file, while the later modes are set on the running configuration,
		// which the next run uses without a restart.
		FileCopy app = start("<overWriteMode>Rename</overWriteMode>", target.toString());
		copy(app, file("src/a", "renamed"));
		waitForRunEnd(app);
		FileCopy.getConfig().setOverWriteMode(OverwriteMode.Skip);
		copy(app, file("src/a", "skipped"));
		waitForRunEnd(app);
		assertEquals("old", read(target.resolve("a").toFile()));
		FileCopy.getConfig().setOverWriteMode(OverwriteMode.Overwrite);
		copy(app, file("src/a", "overwritten"));
		waitForRunEnd(app);
		assertEquals("overwritten", read(target.resolve("a").toFile()));
		// The Rename result from the first run is left untouched by the later runs.
		assertEquals("renamed", read(target.resolve("a (1)").toFile()));
	}

	@Test
	void pauseHoldsTheCopyAndCancelRequeuesAndDeletesThePartialFile() throws Exception {
		// 250 chunks of 4096 bytes into a named pipe, so the test reads what the copy writes.
		File big = file("src/big.bin", "x".repeat(250 * 4096));
		Path target = Files.createDirectories(dir.resolve("target"));
		File pipe = target.resolve("big.bin").toFile();
		assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
		// Overwrite lets the existing pipe be opened as the destination without a question.
		FileCopy app = start("<overWriteMode>Overwrite</overWriteMode>", target.toString());
		copy(app, big);
		String pause = text("pauseCopying.button"), resume = text("resumeCopying.button");
		Button pauseButton = node(app, "fxPauseCopying");
		// Presses Pause until the button reads Resume; the press is retried because the button may
		// not read Pause before the run has begun.
		waitFor(() -> {
			if (pause.equals(pauseButton.getText()))
				pauseButton.fire();
			return resume.equals(pauseButton.getText());
		});
		// Opening the pipe for reading unblocks the copy's open of it for writing.
		try (FileInputStream reader = new FileInputStream(pipe)) {
			// Takes the first 4096 bytes; the next read must then wait for as long as the copy is
			// paused.
			new DataInputStream(reader).readFully(new byte[4096]);
			CompletableFuture<Integer> next = CompletableFuture.supplyAsync(() -> {
				try {
					return reader.read();
				}
				catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			});
			// With no byte read after 700 ms, the copy is held by the pause.
			Thread.sleep(700);
			assertFalse(next.isDone());
			click(app, resume);
			// Resume lets the next byte through, and the button reads Pause again.
			assertEquals('x', next.get(20, TimeUnit.SECONDS));
			assertEquals(pause, fx(() -> pauseButton.getText()));
			click(app, text("cancelCopying.button"));
			waitForRunEnd(app);
		}
		// The cancelled file returns to the queue, and the partial destination, here the pipe
		// itself, is deleted.
		assertEquals(List.of(big), queue(app));
		assertEquals(text("cancelCopying.label"), fx(() -> ((Label)node(app, "fxFileCopyingLabel")).getText()));
		assertFalse(pipe.exists());
	}

	@Test
	void failedCopyAbortsOrIsSkippedByOnErrorMode() throws Exception {
		File gone = file("src/gone.txt", "gone");
		File ok = file("src/ok.txt", "ok");
		Path target = Files.createDirectories(dir.resolve("target"));
		FileCopy app = start(null, target.toString());
		fx(() -> ((ListView<File>)node(app, "fxFileList")).getItems().addAll(gone, ok));
		// Deleted after it was queued, so copying it fails during the run.
		assertTrue(gone.delete());

		// The default on-error mode aborts at the first failure: the error names the file, both
		// files stay queued and ok is not copied.
		click(app, text("startCopying.button"));
		click(dialog(app, "fxErrorMessage", String.format(text("errorMessage.copyingFailed"), gone.getAbsolutePath())), text("errorDialog.ok"));
		waitForRunEnd(app);
		assertEquals(List.of(gone, ok), queue(app));
		assertFalse(target.resolve("ok.txt").toFile().exists());

		// With Skip, the failed file is passed over and stays queued, ok is copied and leaves the
		// queue, and a summary of skipped files shows at the end.
		FileCopy.getConfig().setOnErrorMode(OnErrorMode.Skip);
		click(app, text("startCopying.button"));
		click(dialog(app, "fxErrorMessage", text("errorMessage.skippedFiles")), text("errorDialog.ok"));
		waitForRunEnd(app);
		assertEquals(List.of(gone), queue(app));
		assertEquals("ok", read(target.resolve("ok.txt").toFile()));
	}
}
