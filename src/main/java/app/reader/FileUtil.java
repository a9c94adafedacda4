package app.reader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public final class FileUtil {
	public static String lastAction;

	public static String[] listRoots() {
		lastAction = "getFsRoots";
		return toArray(FileSystemRegistry.listRoots());
	}
	
	private static String toFileUrl(String str) {
		return new StringBuffer()
			.append("file:///")
			.append(str).toString();
	}
	
	public static FileConnection openConnection(String url, boolean write)
	throws IOException {
		FileConnection fc = null;
		fc = (FileConnection) Connector.open(toFileUrl(url),
			write ? Connector.READ_WRITE : Connector.READ);
		return fc;
	}

	/**
	 * Returns a read-write connection to an empty file: a missing file is created and an existing
	 * one is truncated to zero bytes before any writing.
	 */
	public static FileConnection openForWrite(String url) throws IOException {
		FileConnection conn = (FileConnection) Connector.open(toFileUrl(url),
			Connector.READ_WRITE);
		if (!conn.exists()) {
			conn.create();
		} else {
			conn.truncate(0);
		}
		return conn;
	}
	/*
	 * read file via jsr75 JavaME API
	 * 	fileName	----- the name of the file
	 * 	buf			----- A byte array in which data from the file will be stored.
	 * 	skip		----- The number of bytes to skip at the start of the file
	 * 	offset		----- The start offset in array data for data
	 * 	length		----- The maximum length of data to read
	 * return the number of bytes read. return -1 if an exception occurs or
	 * read return -1
	 */
	public static int readInto(String fileName, byte[] buf, int skip,
			int offset, int length) {
		Connection c = null;
		InputStream inputStream = null;
		int count;
		lastAction = new StringBuffer()
			.append("r(").append(fileName).append(", ")
			.append(skip).append(", ").append(offset).append(", ")
			.append(length).append(")").toString();
		try {
			c = (FileConnection) Connector.open(toFileUrl(fileName),
					Connector.READ);
			inputStream = ((FileConnection) c).openInputStream();

			// The skipped bytes are read into the caller's buffer at offset, so step is capped at
			// length to keep each read inside the requested window and at skip so no more than
			// needed is consumed.
			if (skip > 0) {
				int step = length;
				do {
					if (step > skip) {
						step = skip;
					}
					// A skip beyond the file size ends at the end of file, and the read below
					// returns -1.
					if ((count = inputStream.read(buf, offset, step)) < 0) {
						break;
					}
					skip -= count;
				} while (skip > 0);
			}
			// A single read, so fewer than length bytes may come back even when the file holds
			// more.
			count = inputStream.read(buf, offset, length);
		} catch (Exception ex) {
			count = -1;
		} finally {
			try {
				inputStream.close();
			} catch (Exception e) {
			}
			try {
				c.close();
			} catch (Exception e) {
			}
		}
		return count;
	}

	/*
	 * If the file given by url exists then return true otherwise false.
	 */
	public static boolean exists(String url) {
		try {
			// Any failure to open or query the file counts as not existing.
			return (getFileSize(url) >= 0);
		} catch (Exception e) {
			return false;
		}
	}

	/*
	 * Returns the size of the file, or -1 if it does not exist.
	 */
	public static int getFileSize(String url) throws IOException {
		int len = -1;
		lastAction = new StringBuffer()
			.append("getFileSize").append("(").append(url)
			.append(")").toString();
		FileConnection fc = (FileConnection) Connector.open(
			toFileUrl(url), Connector.READ);
		// When the file does not exist -1 is returned.
		if (fc.exists()) {
			// The long size is cut to int, so sizes of 2 GB or more do not fit.
			len = (int) fc.fileSize();
		}
		fc.close();
		return len;
	}
	
	public static String[] listDir(String path) throws IOException {
		FileConnection fc = (FileConnection)Connector.open(
			toFileUrl(path),
			Connector.READ);
		try {
			return toArray(fc.list());
		} catch (IOException e) {
			throw e;
		} finally {
			fc.close();
		}
	}
	
	/**
	 * A null enumeration gives null rather than an empty array.
	 */
	private static String[] toArray(Enumeration en) {
		String[] arr = null;
		if (en != null) {
			Vector vect = new Vector();
			while (en.hasMoreElements()) {
				vect.addElement((String) en.nextElement());
			}
			arr = new String[vect.size()];
			vect.copyInto(arr);
			return arr;
		}
		return arr;
	}

	public static byte[] readBytes(String filePath, int length) throws IOException {
		byte[] data = null;
		// A non-positive length uses a 5000-byte first buffer.
		if (length <= 0) {
			length = 5000;
		}
		byte[] buffer = new byte[length];
		Connection connection = null;
		InputStream stream = null;
		try {
			connection = FileUtil.openConnection(filePath, false);
			stream = ((FileConnection) connection).openInputStream();
			int readBytes;
			// An empty file gives an empty array; -1 from the first read leaves data null.
			if ((readBytes = stream.read(buffer)) <= 0) {
				if (readBytes == 0) {
					data = new byte[0];
				}
			} else if (readBytes < buffer.length) {
				data = new byte[readBytes];
				System.arraycopy(buffer, 0, data, 0, readBytes);
			} else {
				// A full first buffer may mean the file is exactly that long, so one more byte is
				// probed before switching to a growing stream; if no byte follows, the buffer is
				// the data.
				int b = stream.read();
				data = buffer;
				if (b >= 0) {
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					bytes.write(buffer, 0, buffer.length);
					bytes.write(b);
					while ((readBytes = stream.read(buffer, 0, buffer.length)) > 0) {
						bytes.write(buffer, 0, readBytes);
					}
					data = bytes.toByteArray();
				}
			}
		} finally {
			try {
				// The stream or connection may still be null if opening failed; those exceptions
				// are swallowed here.
				stream.close();
			} catch (Exception e) {
			}
			try {
				connection.close();
			} catch (Exception e) {
			}
		}
		return data;
	}

	public static String readText(String filePath) throws IOException {
		byte data[] = readBytes(filePath, 0);
		StringBuffer rslt = new StringBuffer();
		int size;
		// An empty file gives an empty string.
		if ((size = data.length) > 0) {
			// 2: UTF-16LE, 1: UTF-16BE, 0: ansi
			int bom = size < 2 ? 0 : (data[0] == (byte) 0xFF && data[1] == (byte) 0xFE) ? 2
				: ((data[0] == (byte) 0xFE && data[1] == (byte) 0xFF) ? 1 : 0);
			// With a BOM the two mark bytes are skipped and each character takes two bytes (an odd
			// last byte is dropped); without one every byte goes through ScreenLayout.defaultChars.
			for (int i = (bom == 0) ? 0 : 2; i < size; i++) {
				int char1 = (255 & (int) data[i]), char2;
				if (bom == 0) {
					char2 = ScreenLayout.defaultChars[char1];
				} else {
					if (++i == size) {
						break;
					}
					if (bom == 1) {
						char2 = (char1 << 8) | (255 & (int) data[i]);
					} else {
						char2 = char1 | ((255 & (int) data[i]) << 8);
					}
				}
				// Carriage returns are dropped so CRLF line ends become single newlines.
				if (char2 != 0x0D) {
					rslt.append((char) char2);
				}
			}
		}
		return rslt.toString();
	}


	public static void writeFile(String file, String text, byte[] srcData)
			throws IOException {
		lastAction = new StringBuffer()
			.append("Write str (").append(srcData).append(") to ")
			.append(file).toString();
		if (srcData == null) {
			// Text is written as UTF-16LE with an FF FE mark: "ab" gives 6 bytes FF FE 61 00 62
			// 00.
			srcData = new byte[2 + (text.length() << 1)];
			srcData[0] = (byte)0xFF;
			srcData[1] = (byte)0xFE;
			char c;
			for (int j, i = 0, pos = 2; pos < srcData.length; i++) {
				c = text.charAt(i);
				j = c & 0xFF;
				srcData[pos++] = (byte)j;
				j = (c >> 8) & 0xFF;
				srcData[pos++] = (byte)j;
			}
		}
		Connection conn = null;
		OutputStream out = null;
		try {
			conn = FileUtil.openForWrite(file);
			out = ((FileConnection) conn).openOutputStream();
			out.write(srcData);
		} finally {
			try {
				out.close();
			} catch (Exception e) {}
			try {
				conn.close();
			} catch (Exception e) {}
		}
	}

	/**
	 * Turns an IOException into an unchecked RuntimeException carrying only its message.
	 */
	public static void writeBytes(OutputStream stream,
			byte[] data, int offset, int len) {
		try {
			stream.write(data, offset, len);
		} catch (IOException e) {
			throw new RuntimeException(e.getMessage());
		}
	}
}
