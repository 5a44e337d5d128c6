/*
 * A file appender with two modes chosen once from an environment flag: normally it delegates to
 * the inherited channel-based writing, but in free mode it writes straight to the path on each
 * call and holds no open channel.
 */
package org.brivefen.log.appender;

import java.io.IOException;
import java.nio.channels.WritableByteChannel;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.brivefen.log.LogfileListener;
import org.brivefen.utils.Env;

class FileAppender extends AbstractFileAppender{
	
	 /**
	  * Read once at class load from "lightninglog.freefile", defaulting to false.
	  */
	 private static final boolean FREE_FILE = Boolean.parseBoolean(Env.getEnv("lightninglog.freefile", "false"));
	

	 public FileAppender(String fileName,LogfileListener lfl) throws IOException{
		 super(fileName,lfl);
	 }
	 
	 FileAppender(){}

	@Override
	void write(final byte[] data) throws IOException {
		if(FREE_FILE) {
			// Each call opens, writes and closes the file, appending if it exists and creating it
			// otherwise.
			Files.write(file, data,(Files.exists(file,LinkOption.NOFOLLOW_LINKS)?StandardOpenOption.APPEND:StandardOpenOption.CREATE));
		}else {
			super.write(data);
		}
	}

	@Override
	public void close() throws Exception {
		// In free mode no channel was opened, so there is nothing inherited to close.
		if(!FREE_FILE) {
			super.close();
		}
		
	}

	@Override
	WritableByteChannel getOut(Path f) throws IOException {
		// Null here keeps free mode from holding the file open between writes.
		if(FREE_FILE)
			return null;
		return super.getOut(f);
	}
	

}
