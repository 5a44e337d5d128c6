/*
 * Appends UTF-8 log text to one file through an append-mode channel and rolls that file over. At
 * construction a leftover non-empty file is archived under a "_stop" name. appendCheck archives
 * the file under a chunk-numbered name once it passes AppenderProperties.FILE_THRESHOLD_LIMIT. A
 * rollover closes the channel, moves the file, hands it to Utils.archive, creates an empty file,
 * notifies the listener and reopens the channel, in that order. appendCheck holds the caller's
 * lock over the write and the rollover, while plain append takes no lock.
 */
package org.brivefen.log.appender;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.brivefen.log.Appender;
import org.brivefen.log.LogfileListener;
import org.brivefen.log.RolloverEvent;
import org.brivefen.utils.ALock;
import org.brivefen.utils.Utils;

/**
 * Writes log text to one file, fileName plus getExt(). On rollover the file is moved aside under
 * a name with the date and the chunk number, archived (compressed unless
 * shouldCompressLogArchive says no), and a new file is started.
 */
abstract class AbstractFileAppender implements Appender {
	/**
	 * The pattern of the timestamp in archive names, taken from the file's last-modified time.
	 */
	static final String FILE_EXT_FORMAT = "yyyyMMdd_HHmmss";

	String fileName;
	Path file;
	LogfileListener lfl;
	/**
	 * volatile, so a thread that appends sees the channel that a rollover reopened on another
	 * thread.
	 */
	volatile WritableByteChannel out;

	AbstractFileAppender() {
	}

	AbstractFileAppender(final String fileName, final LogfileListener lfl) throws IOException {
		this.fileName = fileName;
		this.lfl = lfl;
		// Normalised so that "app" and "app.log" both open app.log.
		final String fileNameExt = getFileName(fileName, true);
		this.file = Paths.get(fileNameExt);
		if (!Files.exists(this.file, LinkOption.NOFOLLOW_LINKS)) {
			createNew(true);
		} else if (getSize() > 0L) {
			moveOldAndCreateNew(fileNameExt, archiveName("_stop"), RolloverEvent.START);
		}
		if (!Files.isWritable(this.file))
			throw new IOException("Unable to write to file " + this.fileName);
		// Opened only after any move, so the channel points at the new file.
		out = getOut(this.file);
	}

	String getExt() {
		return ".log";
	}

	/**
	 * The name without the extension, or with it when withExt is true.
	 */
	String getFileName(final String name, final boolean withExt) {
		// For example, "app.log" with withExt false gives "app", and "app" with withExt true gives
		// "app.log".
		final String base = name.endsWith(getExt()) ? name.substring(0, name.length() - getExt().length()) : name;
		return withExt ? base + getExt() : base;
	}

	private Path archiveName(final String tag) {
		// The modification time is read before the caller moves the file, so the name records when
		// the last entry was written. tag is "_stop" or "_" plus the chunk number.
		return Paths.get(getFileName(fileName, false) + tag + "_"
				+ new SimpleDateFormat(FILE_EXT_FORMAT).format(new Date(lastModified())) + getExt());
	}

	void createNew(final boolean createParents) throws IOException {
		final Path parent = file.toAbsolutePath().getParent();
		if (createParents && parent != null)
			Files.createDirectories(parent);
		// createFile throws if the path exists, so the old file must be moved away first.
		Files.createFile(file);
	}

	long getSize() throws IOException {
		return Files.size(file);
	}

	@Override
	public long lastModified() {
		try {
			return Files.getLastModifiedTime(file).toMillis();
		} catch (IOException e) {
			// Falls back to the current time when the file's time cannot be read, so an archive
			// name still gets a timestamp.
			return System.currentTimeMillis();
		}
	}

	/**
	 * Moves the current file to dest, archives it, tells the listener and starts an empty file.
	 */
	void moveOldAndCreateNew(final String fileNameExt, final Path dest, final RolloverEvent event) throws IOException {
		// Files.move with no options throws if dest already exists, for example when two archive
		// names with the same tag fall in the same second.
		Files.move(Paths.get(fileNameExt), dest);
		Utils.archive(null, dest, shouldCompressLogArchive());
		createNew(false);
		if (lfl != null)
			lfl.rolledOver(event, dest);
	}

	WritableByteChannel getOut(final Path f) throws IOException {
		return Files.newByteChannel(f, StandardOpenOption.WRITE, StandardOpenOption.APPEND);
	}

	void write(final byte[] data) throws IOException {
		final ByteBuffer buf = ByteBuffer.wrap(data);
		// A channel write may take only part of the buffer, so the loop runs until every byte is
		// written.
		while (buf.hasRemaining())
			out.write(buf);
	}

	@Override
	public void append(final String log) {
		try {
			write(log.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			// An I/O failure is printed rather than thrown, so it does not reach the code that
			// logs.
			e.printStackTrace();
		}
	}

	/**
	 * Appends under the lock, then rolls the file over once it is past the threshold.
	 */
	void appendCheck(final ALock lock, final String log) {
		try (ALock l = lock.open()) {
			write(log.getBytes(StandardCharsets.UTF_8));
			// The size is checked after the write, so the file can pass the limit by up to one
			// entry before it rolls over.
			if (getSize() > AppenderProperties.FILE_THRESHOLD_LIMIT)
				rollover(getChunkSize());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void rollover(final long sizeFiles) {
		try {
			// The channel is closed before the move and reopened on the new file after it.
			close();
			moveOldAndCreateNew(getFileName(fileName, true), archiveName("_" + sizeFiles), RolloverEvent.SIZE);
			out = getOut(file);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	boolean shouldCompressLogArchive() {
		return true;
	}

	/**
	 * The number of the next rolled-over chunk; the rolling appenders count them.
	 */
	int getChunkSize() {
		// 0 here, so a size rollover by this class is named with "_0".
		return 0;
	}

	@Override
	public void close() throws Exception {
		if (out != null)
			out.close();
	}
}
