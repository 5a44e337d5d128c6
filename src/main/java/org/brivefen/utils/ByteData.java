/*
 * Holds a byte source that is an array slice, a file range or a readable channel, and passes
 * length, chunked writes, rewindability and close to the matching ByteDataType constant. Chunk
 * offsets are relative to from, and writeFully repeats chunk writes until one returns a
 * non-positive count. toRewindable copies a channel's content into a temp file and switches the
 * instance to the file type, marked for deletion on close. getChunkData hands out a reusable
 * scratch array kept in mdc, and wrap(Path) caches one instance per absolute path in fileMap.
 */
package org.brivefen.utils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SeekableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Wrapper for byte data, Which can use byte array as source/sink.
 * 
 *
 */
public final class ByteData {

	/**
	 * The location where various cache files created
	 */
	final static String CACHE_LOC = Env.getEnv("brivefen.nioserver.cache", Env.getEnv("java.io.tmpdir","." + Utils.FILESYS_SEPARATOR + "Cache" + Utils.FILESYS_SEPARATOR));
	

	/**
	 * Holds the ByteData whose array getChunkData reuses; getByteCacheCnt reports its size().
	 */
	final static Threadlocal<ByteData> mdc = new Threadlocal<ByteData>();

	byte[] data;
	Path file;
	/**
	 * from and to bound the range: array indices for arr, file offsets for file; for channel, to
	 * is the declared length and from stays 0.
	 */
	long to;
	long from;

	ReadableByteChannel rchannel;
	
	ByteDataType type;

	/**
	 * When true, closing a file-type instance deletes its file; set by toRewindable and
	 * createTempFile.
	 */
	boolean deleteAfter = false;

	

	/**
	 * len becomes the reported length; merge passes 0, so its length() is 0 even though chunks are
	 * written until the channel reads nothing more.
	 */
	public ByteData(ReadableByteChannel rchannel, long len) {
		this.rchannel = rchannel;
		this.data = null;
		this.file = null;
		this.to = len;
		this.from = 0;
		this.type = ByteDataType.channel ;
	}

	public ByteData(byte[] array) {
		this.data = array;
		this.file = null;
		this.to = array.length;
		this.from = 0;
		this.rchannel = null;
		this.type = ByteDataType.arr;
	}

	public ByteData(final byte[] array, final long from, final long to) {
		this.data = array;
		this.file = null;
		this.to = to;
		this.from = from;
		this.rchannel = null;
		this.type = ByteDataType.arr;

		// The check runs after the fields are set; from 2 and to 5 on a 4-byte array throws.
		if (to >= from && to <= array.length && from >= 0) {
			// ok;
		} else {
			throw new IllegalArgumentException("Invalid from(" + from + ")/to(" + to + ") index specified ");
		}
	}

	private ByteData(final Path f) throws IOException {
		this.data = null;
		this.file = f;
		// A missing file gets to 0, which the file type's length() later replaces by reading the
		// file size.
		if ( Files.exists(f, LinkOption.NOFOLLOW_LINKS)) {
			this.to = Files.size(f);
		} else {
			to = 0;
		}
		this.from = 0;
		this.rchannel = null;
		this.type = ByteDataType.file;
	}

	public ByteData(final Path f, final long from, final long to) throws IOException {
		this.data = null;
		this.file = f;
		this.to = to;
		this.from = from;
		this.rchannel = null;
		this.type = ByteDataType.file;
	}

	public byte[] array() {
		if (this.data != null) {
			// The backing array itself is returned only when the range covers all of it, otherwise
			// a copy of data[from,to); file and channel sources give null.
			if (from == 0 && to == this.data.length) {
				return this.data;
			} else {
				return Arrays.copyOfRange(this.data, (int) this.from, (int) this.to);
			}
		} else {
			return null;
		}
	}

	public Path getFile() {
		return this.file;
	}
	public ReadableByteChannel getReadChannel() {
		return this.rchannel;
	}
	public long getTo() {
		return this.to;
	}
	public long getFrom() {
		return this.from;
	}

	public long length() {
		return type.length(this);
	}

	public boolean isReadChannel() {
		return this.rchannel != null;
	}

	/**
	 * pos is relative to from; arr and file return the bytes moved or -1 once pos reaches
	 * length(), while channel returns the raw read count.
	 */
	public long writeAChunk(ByteBuffer writeAppData, long pos, int chunkSize) throws IOException {
		return type.writeAChunk(writeAppData,this,pos,chunkSize);
	}

	public long writeAChunk(final WritableByteChannel wr,long pos, int chunkSize) throws IOException {
		return type.writeAChunk(wr,this,pos,chunkSize);
	}

	public long writeFully(final WritableByteChannel wr, int chunkSize) throws IOException {
		return type.writeFully(wr,this,chunkSize);
	}
	public void toRewindable() throws IOException {
		// Uses the cache location and 131072-byte chunks.
		toRewindable(CACHE_LOC,128 * 1024);
	}

	/**
	 * Copies all remaining content into a new file of its own under cacheLocation, named by the
	 * current millisecond and a unique suffix. It then switches to the file type with deleteAfter
	 * set, so close() removes the copy. A channel source is consumed by the copy.
	 */
	public void toRewindable(String cacheLocation,int chunkSize) throws IOException {
		// this will make this rewind able.
		if (!isRewindable()) {
			final String cacheDir = cacheLocation + Utils.FILESYS_SEPARATOR;
			final Path cacheDirPath = Paths.get(cacheDir);
			if ( ! Files.exists(cacheDirPath)) {
				Files.createDirectories(cacheDirPath);
			}
			// createTempFile makes a file no other caller has, even within the same millisecond.
			final Path tempFile = Files.createTempFile(cacheDirPath, String.valueOf(System.currentTimeMillis()), null,
					PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString(Utils.DEFAULT_FILE_PERMISSIONS)));
		    try (WritableByteChannel wr = Files.newByteChannel(tempFile, StandardOpenOption.WRITE)) {
				writeFully(wr,chunkSize);
			}
			this.data = null;
			this.file = tempFile;
			// to comes from the written file's size, so the new range is exactly what was copied.
			this.to = Files.size(tempFile);
			this.from = 0;
			this.rchannel = null;
			this.type = ByteDataType.file;
			this.deleteAfter = true;
		}
	}

	/**
	 * Tells whether it has byte[] or file to read, instead of re-wind-able Hence
	 * true.
	 * 
	 * @return
	 */
	public boolean isRewindable() {
		return type.isRewindable(this);
	}

	/**
	 * Cleans if there is any opened channel/Files or Memory cache
	 * @throws IOException 
	 */
	public void close() throws IOException {
		type.close(this);
	}

	public static int getByteCacheCnt() {
		return mdc.size() ;
	}

	public static ByteData merge(List<ByteData> bufs) {
		return new ByteData(Channels.newChannel(Utils.wrap(bufs)), 0);
	}

	public static ByteData createTempFile() throws IOException {
		// Files.createTempFile fails if CACHE_LOC does not exist yet, unlike toRewindable, which
		// creates its directory.
		return createTempFile(Files.createTempFile(Paths.get(CACHE_LOC), String.valueOf(System.currentTimeMillis()), null));
	}

	public static ByteData createTempFile(final Path file) throws IOException {
		ByteData bd = new ByteData(file);
		bd.deleteAfter = true;
		return bd;
	}

	/**
	 * Default element value of a new byte array, 0, written into reused buffers to clear them.
	 */
	private final static byte INIT_VAL = (new byte[1])[0];

	/**
	 * A buffer created in this call is already zeroed, so only a reused one is cleared, and only
	 * when dirty is false. Calls with 8192 then 4096 allocate twice; a further 4096 call with
	 * dirty false clears that same array.
	 */
	public static byte[] getChunkData(final boolean dirty, final int chunkSize) {
		boolean first = false;
		ByteData byteArr = mdc.get();
		if (byteArr == null) {
			byte[] chunkData = new byte[chunkSize];
			 byteArr = new ByteData(chunkData);
			 mdc.set(byteArr);
			first = true;
		} 
		byte[] byteBuffer = byteArr.data;
		if (byteBuffer.length != chunkSize) {
			byteBuffer = new byte[chunkSize];
			byteArr.data = byteBuffer;
			first = true;
		}
		if (!dirty && ! first) {
			reset(byteBuffer);
		}
		return byteBuffer;
	}

	public static void reset(final byte[] byteBuffer) {
		for (int i = 0; i < byteBuffer.length; i++) {
			byteBuffer[i] = INIT_VAL;
		}
	}

	public static ByteData wrap(byte[] array) {
		return new ByteData(array);
	}
	final static Map<String, ByteData> fileMap = Utils.newMap();

	public static ByteData wrap(final Path file) throws IOException {
		String name = file.toAbsolutePath().toString();
		ByteData byteData = fileMap.get(name);
		if (byteData == null) {
			byteData = new ByteData(file);
			fileMap.put(name, byteData);
		} else {
			// On a hit, to is refreshed from the current file size so growth since the last wrap
			// is seen; from is kept.
			byteData.to = Files.size(byteData.file);
		}
		return byteData;
	}

	/**
	 * arr uses the default methods below; file and channel override what their source needs.
	 */
	enum ByteDataType {
		arr,
		file {
			long length(final ByteData bd) {
				// A to of 0 is taken as unknown and filled from the file size.
				if (bd.to == 0) {
					try {
						bd.to = Files.size(bd.file);
					} catch (IOException e) {
						throw new RuntimeException(e);
					}
				}
				return bd.to - bd.from;
			}
			void close(final ByteData bd) throws IOException {
				if (bd.deleteAfter) {
					Files.deleteIfExists(bd.file);
				}
			};
			public long writeAChunk(final WritableByteChannel wr,final ByteData byteData, final long offset,final int chunkSize) throws IOException {
				// At most chunkSize bytes are mapped from from + offset; length 10, offset 8,
				// chunkSize 4 maps 2 and returns 2.
				long min = byteData.length() - offset;
				if (min <= 0) {
					return -1;
				}
				long length = Math.min(chunkSize, min);
				try (SeekableByteChannel raf = Files.newByteChannel(byteData.file, StandardOpenOption.READ)) {
					ByteBuffer wrap  = copyOfRangeBB(byteData, raf, offset, length,chunkSize);
					while (wrap.hasRemaining()) {
						wr.write(wrap);
					}
					return length;
				}
			}
			public long writeAChunk(final ByteBuffer writeAppData,final ByteData byteData, final long offset,final int chunkSize) throws IOException {
				long min = byteData.length() - offset;
				if (min <= 0) {
					return -1;
				}
				long length = Math.min(chunkSize, min);
				try (SeekableByteChannel raf = Files.newByteChannel(byteData.file, StandardOpenOption.READ)) {
					// writeAppData needs room for length bytes, or put throws
					// BufferOverflowException.
					writeAppData.put(copyOfRangeBB(byteData, raf, offset, length,chunkSize));
					return length;
				}
			}

			private ByteBuffer copyOfRangeBB(final ByteData byteData, final SeekableByteChannel raf, final long offset,
					final long length,int chunkSize) throws IOException {
				return ((FileChannel)raf).map(FileChannel.MapMode.READ_ONLY, byteData.from + offset, length);
			}
		},
		channel {
			long length(final ByteData bd) {
				return bd.to - bd.from;
			};
			boolean isRewindable(ByteData byteData) {
				return false;
			}
			void close(final ByteData bd) throws IOException  {
				if(bd.rchannel != null) {
					bd.rchannel.close();
				}
			}
			public long writeAChunk(final WritableByteChannel wr,final ByteData byteData, long offset, int chunkSize)
					throws IOException {
				// The scratch array is cleared, filled by a channel read, flipped and drained to
				// wr; a negative read is returned without writing, and offset is not used since
				// the channel is read in order.
				ByteBuffer wrap = ByteBuffer.wrap(getChunkData(false, chunkSize));
				long read = writeAChunk(wrap,byteData,offset,chunkSize);
				if (read < 0) {
					return read;
				}
				wrap.flip();
				while (wrap.hasRemaining()) {
					wr.write(wrap);
				}
				return read;
			}
			public long writeAChunk(final ByteBuffer writeAppData,final ByteData byteData, long offset, int chunkSize)
					throws IOException {
				// The count is passed on as is: -1 at end of stream, 0 when nothing was read.
				int read = byteData.rchannel.read(writeAppData);
				if (read <= 0) {
					return 0L + read;
				} else {
					return 0L + read;
				}
			}
		} ;
		long length(final ByteData bd) {
			return bd.to - bd.from;
		}
		boolean isRewindable(ByteData byteData) {
			return true;
		}
		public long writeAChunk(final ByteBuffer writeAppData,final ByteData byteData, long offset, int chunkSize) throws IOException {
			long min = byteData.length() - offset;
			if (min <= 0) {
				return -1;
			}
			long length = Math.min(chunkSize, min);
			int len = (int) length;
			int start = (int) (byteData.from + offset);
			// The whole array goes in one put; otherwise bytes are copied one by one. With from 2,
			// to 8, offset 3, chunkSize 4: min 3, len 3, start 5, so data[5..7] are copied.
			if (len == byteData.data.length && start == 0) {
				writeAppData.put(byteData.data);
			} else {
				int cursor = 0;
				while (cursor < len) {
					writeAppData.put(byteData.data[start + cursor++]);
				}
			}

			return length;
		}
		
		public long writeAChunk(final WritableByteChannel wr,final ByteData byteData, long offset, int chunkSize) throws IOException {
			long min = byteData.length() - offset;
			if (min <= 0) {
				return -1;
			}
			long length = Math.min(chunkSize, min);
			long from = byteData.from + offset;
			long to = from + length;
			ByteBuffer wrap = null;
			// The array is wrapped directly only when the slice is all of it; the loop handles
			// partial writes and sums the bytes written.
			if (byteData.data.length == to && from == 0) {
				wrap = ByteBuffer.wrap(byteData.data);
			} else {
				wrap = ByteBuffer.wrap(Arrays.copyOfRange(byteData.data, (int) from, (int) to));
			}
			long w = 0;
			while (wrap.hasRemaining()) {
				w += wr.write(wrap);
			}
			return w;
		}

		long writeFully(WritableByteChannel wr, ByteData byteData, int chunkSize) throws IOException {
			long w = 0;
			long tw = 0;
			// offset is relative to byteData.from
			while ((w = writeAChunk(wr,byteData,tw, chunkSize)) > 0) {
				tw += w;
			}
			return tw;
		}
		/**
		 * Array sources hold nothing to release.
		 */
		void close(final ByteData bd) throws IOException {
			
		}
	}

}
