/*
 * Checks that readConfiguration falls back to its defaults both when FileCopy.xml is missing and
 * when it holds truncated XML: an empty default folder, remember 10, ask before overwriting, abort
 * on error, keep timestamps, no tray, no log and no remembered folders.
 */
package de.bridevo.filecopy.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

class ConfigurationReaderTest {

	@Test
	void missingOrBrokenFileGivesTheDefaults() throws Exception {
		File file = new File("FileCopy.xml");
		file.delete();
		// null leaves the file deleted; the second case cuts the XML off mid-tag, and even its
		// readable rememberDirectories value of 3 is not used.
		for (String broken : new String[] { null, "<configuration><rememberDirectories>3</remember" }) {
			if (broken != null)
				Files.writeString(file.toPath(), broken);
			Configuration c = ConfigurationReader.readConfiguration();
			assertEquals(List.of("", 10, OverwriteMode.Ask.name(), OnErrorMode.Abort.name(), true, false, false, List.of()),
					List.of(c.getDefaultDirectory(), c.getRememberDirectories(), c.getOverWriteMode().name(), c.getOnErrorMode().name(),
							c.getKeepTimestamp(), c.getTrayIcon(), c.getWriteLog(), c.getTargetDirectories()));
		}
	}
}
