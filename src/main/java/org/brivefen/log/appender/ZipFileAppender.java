/*
 * Appender that writes log text into a zip archive. The constructor resolves the target path and
 * starts a fresh file, or first moves aside an existing one that already holds data. It then opens
 * the output. Each output it opens appends a new zip entry named by the current time, and writes
 * then go into that entry.
 */
package org.brivefen.log.appender;

import java.io.IOException;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.brivefen.log.LogfileListener;
import org.brivefen.log.RolloverEvent;

class ZipFileAppender extends AbstractFileAppender {
	
	public ZipFileAppender(String fileName,LogfileListener lfl) throws IOException{
		this.fileName = fileName;
		String fileNameExt = this.getFileName(fileName, true);
		this.lfl = lfl;
		this.file = Paths.get(fileNameExt);
		if (!Files.exists(this.file, LinkOption.NOFOLLOW_LINKS)) {
			// No file yet, so create a fresh one.
			createNew(true);
		} else {
			// A file of 20 or less by getSize is kept and reused, not rolled.
			if (getSize() > 20L) {
				final String formatedDate = new SimpleDateFormat(FILE_EXT_FORMAT).format(new Date(this.lastModified()));
				// The old file is renamed with a "_stop" marker, its last-modified time and the
				// .zip extension.
				Path dest = Paths.get(getFileName(fileName, false)+"_stop"+"_"+formatedDate+getExt());
				moveOldAndCreateNew(fileNameExt, dest, RolloverEvent.START);
			}
		}

		// Checked after any move, so it applies to the file that will actually be written.
		if (Files.isWritable(this.file)) {
			out = getOut(this.file);
		} else {
			throw new IOException("Unable to write to file " + this.fileName);
		}
			
		
	}

	@Override
	String getExt() {
		return ".zip";
	}

	@Override
	WritableByteChannel getOut(Path f) throws IOException {
		// APPEND mode keeps existing bytes, and the zip stream writes after them.
		ZipOutputStream outs = new ZipOutputStream(Files.newOutputStream(f, StandardOpenOption.APPEND));
		// The entry name is the base name plus the time of opening in FILE_EXT_FORMAT, with ".log"
		// at the end.
		ZipEntry e = new ZipEntry(getFileName(this.fileName,false)+"_"+new SimpleDateFormat(FILE_EXT_FORMAT).format(new Date())+".log");
		outs.putNextEntry(e);
		return Channels.newChannel(outs);
	}

	@Override
	boolean shouldCompressLogArchive() {
		return false;
	}


}
