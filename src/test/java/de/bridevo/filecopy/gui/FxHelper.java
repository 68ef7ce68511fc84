package de.bridevo.filecopy.gui;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListView;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Launches FileCopy once through its main, as the program starts. Each later start calls main
 * again, which reads FileCopy.xml and sets version, argument and strings before its second launch
 * is refused, then runs start on the FX thread as launch would. All tests run in one JVM.
 */
final class FxHelper {

	/** The main window that the launch through main showed. */
	static Stage launched;

	private FxHelper() {
	}

	/** The default target directory of the launch. */
	static final String DEFAULT_DIRECTORY = System.getProperty("java.io.tmpdir");

	static void launchOnce() throws Exception {
		if (launched != null)
			return;
		writeConfig("<defaultDirectory>" + DEFAULT_DIRECTORY + "</defaultDirectory>");
		Thread main = new Thread(() -> FileCopy.main(new String[0]));
		main.setDaemon(true);
		main.start();
		waitFor(() -> Window.getWindows().stream().anyMatch(Window::isShowing));
		launched = fx(() -> {
			Platform.setImplicitExit(false);
			return (Stage)Window.getWindows().get(0);
		});
	}

	private static void writeConfig(String configXml) throws Exception {
		File config = new File("FileCopy.xml");
		if (configXml == null)
			config.delete();
		else
			Files.writeString(config.toPath(), "<configuration>" + configXml + "</configuration>");
	}

	/** Writes FileCopy.xml (null deletes it) and starts the program with the given arguments. */
	static FileCopy start(String configXml, String... args) throws Exception {
		launchOnce();
		writeConfig(configXml);
		try {
			FileCopy.main(args);
		}
		catch (IllegalStateException secondLaunch) {
		}
		return fx(() -> {
			new ArrayList<>(Window.getWindows()).forEach(Window::hide);
			FileCopy app = new FileCopy();
			app.start(new Stage());
			return app;
		});
	}

	static <T> T fx(Callable<T> call) throws Exception {
		CompletableFuture<T> result = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				result.complete(call.call());
			}
			catch (Throwable t) {
				result.completeExceptionally(t);
			}
		});
		return result.get(20, TimeUnit.SECONDS);
	}

	@SuppressWarnings("unchecked")
	static <T extends Node> T node(FileCopy app, String id) {
		return (T)app.getMainWindow().getScene().getRoot().lookup("#" + id);
	}

	/** Clicks the button with this text; without waiting, since the click may open a dialog. */
	static void click(Parent root, String text) {
		Platform.runLater(() -> root.lookupAll(".button").stream().filter(n -> text.equals(((Labeled)n).getText()))
				.map(n -> (ButtonBase)n).findFirst().orElseThrow().fire());
	}

	static void click(FileCopy app, String text) {
		click(app.getMainWindow().getScene().getRoot(), text);
	}

	/** Waits for the dialog over the main window to show this label, and returns its root. */
	static Parent dialog(FileCopy app, String labelId, String text) throws Exception {
		Predicate<Window> shownDialog = w -> w instanceof Stage && w.isShowing() && ((Stage)w).getOwner() == app.getMainWindow();
		waitFor(() -> Window.getWindows().stream().filter(shownDialog)
				.anyMatch(w -> text.equals(((Labeled)w.getScene().lookup("#" + labelId)).getText())));
		return fx(() -> Window.getWindows().stream().filter(shownDialog).findFirst().orElseThrow().getScene().getRoot());
	}

	/** Queues the files as a drop would and starts copying. */
	static void copy(FileCopy app, File... files) throws Exception {
		fx(() -> FxHelper.<ListView<File>>node(app, "fxFileList").getItems().addAll(files));
		click(app, text("startCopying.button"));
	}

	/** Waits until Start is enabled again, which ends every run. */
	static void waitForRunEnd(FileCopy app) throws Exception {
		waitFor(() -> !node(app, "fxStartCopying").isDisabled());
	}

	static String text(String key) {
		return FileCopy.getLocale().getString(key);
	}

	static void waitFor(BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!ready(condition)) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("condition not met in time");
			Thread.sleep(50);
		}
	}

	private static boolean ready(BooleanSupplier condition) throws Exception {
		try {
			return fx(() -> condition.getAsBoolean());
		}
		catch (IllegalStateException toolkitNotYetUp) {
			return false;
		}
	}
}
