/*
 * Drives RollingFileAppender and RollingZipFileAppender into rollover by lowering the static
 * AppenderProperties.FILE_THRESHOLD_LIMIT for each test and restoring it afterwards. It then
 * checks the live log, the files in the archives folder and the rollover events passed to the
 * listener.
 */
package org.brivefen.log.appender;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

import org.brivefen.log.RolloverEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AppendersTest {
	@TempDir
	Path dir;
	final List<RolloverEvent> events = new ArrayList<>();
	long threshold;

	@BeforeEach
	void smallThreshold() {
		// The limit is static and shared, so it is saved here and restored after each test so that
		// other tests keep the normal threshold.
		threshold = AppenderProperties.FILE_THRESHOLD_LIMIT;
		AppenderProperties.FILE_THRESHOLD_LIMIT = 100;
	}

	@AfterEach
	void restore() {
		AppenderProperties.FILE_THRESHOLD_LIMIT = threshold;
	}

	private List<Path> archives() throws Exception {
		try (Stream<Path> s = Files.list(dir.resolve("archives"))) {
			return s.sorted().toList();
		}
	}

	@Test
	void rollingAppenderRollsOverPastItsThreshold() throws Exception {
		// The path is given without .log, and the appender writes app.log beside it.
		try (RollingFileAppender a = new RollingFileAppender(dir.resolve("app").toString(), (e, p) -> events.add(e))) {
			a.append("first line\n");
			assertEquals("first line\n", Files.readString(dir.resolve("app.log")));
			// The 121 extra characters take the file past the 100-byte limit, so exactly one SIZE
			// rollover happens, app.log ends up holding only after, and the gzip archive starts
			// with the first line.
			a.append("x".repeat(120) + "\n");
			a.append("after\n");
		}
		assertEquals("after\n", Files.readString(dir.resolve("app.log")));
		assertEquals(List.of(RolloverEvent.SIZE), events);
		Path gz = archives().get(0);
		assertTrue(gz.getFileName().toString().matches("app_1_\\d{8}_\\d{6}\\.log\\.gz"));
		try (GZIPInputStream in = new GZIPInputStream(Files.newInputStream(gz))) {
			assertTrue(new String(in.readAllBytes()).startsWith("first line\n"));
		}
		// Opening an appender on a file that already has content fires a START rollover and leaves
		// app.log empty.
		try (RollingFileAppender again = new RollingFileAppender(dir.resolve("app.log").toString(), (e, p) -> events.add(e))) {
			assertEquals(0, Files.size(dir.resolve("app.log")));
		}
		assertEquals(RolloverEvent.START, events.get(1));
	}

	@Test
	void zipAppenderLeavesReadableZips() throws Exception {
		// With a 10-byte limit, even the first 12-byte line goes over it.
		AppenderProperties.FILE_THRESHOLD_LIMIT = 10;
		try (RollingZipFileAppender a = new RollingZipFileAppender(dir.resolve("z").toString(), null)) {
			a.append("0 some line\n");
			a.append("1 some line\n");
		}
		Path zip = archives().get(0);
		assertTrue(zip.toString().endsWith(".zip"));
		try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
			assertNotNull(in.getNextEntry());
			assertTrue(new String(in.readAllBytes()).startsWith("0 some line"));
		}
	}
}
