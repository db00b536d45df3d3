import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class PakArchive {
	private int totalSize;
	private int indexSize;
	private int entryCount;
	private int[] entryOffsets = new int[0];
	private int[] entrySizes;
	private byte[][] entryNames;
	private byte[] rawData;
	private static byte[] compressedHeader = { 10, 11, 12, 33 };
	private static byte[] storedHeader = { 10, 11, 12, 46 };

	// Layout: total size, index size, entry count (4 bytes each), index, data
	public PakArchive(String path) {
		try {
			// An absolute path resolves from the root of the jar.
			InputStream stream = String.class.getResourceAsStream(path);
			if (stream != null) {
				try {
					DataInputStream input = new DataInputStream(stream);
					byte[] header = new byte[4];
					input.readFully(header);
					this.totalSize = readInt(header);
					input.readFully(header);
					this.indexSize = readInt(header);
					input.readFully(header);
					this.entryCount = readInt(header);
					byte[] index = new byte[this.indexSize];
					input.readFully(index);
					this.parseIndex(index);
					// The data region is the whole file minus the index and the three 4-byte
					// header fields. Total 5000 with index 200 gives 4788 bytes.
					this.rawData = new byte[this.totalSize - this.indexSize
							- 12];
					input.readFully(this.rawData);
				} catch (IOException e) {
				}
			}

			stream.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Image bytes are used exactly as stored. Returns null for an unknown name or bytes that
	 * cannot be decoded.
	 */
	public final Image getImage(String name) {
		Image image = null;
		int index = this.findEntry(name);
		if (index != -1) {
			try {
				image = Image.createImage(this.rawData, this.entryOffsets[index],
						this.entrySizes[index]);
			} catch (Exception e) {
				e.printStackTrace();
				return image;
			}
		}

		return image;
	}

	/**
	 * Any failure yields null, including an unknown name.
	 */
	public final InputStream openStream(String name) {
		try {
			return new ByteArrayInputStream(this.decodeEntry(name));
		} catch (Exception e) {
			return null;
		}
	}

	private byte[] decodeEntry(String name) {
		int index = this.findEntry(name);
		byte[] data = new byte[this.entrySizes[index]];
		System.arraycopy(this.rawData, this.entryOffsets[index], data, 0, data.length);

		int format = 0;
		ByteArrayInputStream input = new ByteArrayInputStream(data);
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		try {
			byte[] header = new byte[4];
			input.read(header);
			int pos = 2;
			while (pos >= 0) {
				// The first three header bytes must match compressedHeader for a known format. The
				// fourth byte then tells the two formats apart.
				if (header[pos] != compressedHeader[pos]) {
					format = 1;
				}

				--pos;
			}

			// 0: compressed entry, 2: stored entry, 1: no known header
			if ((format == 0) && (header[3] != compressedHeader[3])) {
				if (header[3] == storedHeader[3]) {
					format = 2;
				} else {
					format = 1;
				}
			}

			// The 4-byte header has already been consumed, so decompression starts at the payload.
			// Other formats return the raw bytes, header included.
			if (format == 0) {
				lzssDecompress(input, output, 0);
				data = output.toByteArray();
			}

			input.close();
			output.close();
		} catch (Exception e) {
		}

		return data;
	}

	public static final int lzssDecompress(ByteArrayInputStream input,
			ByteArrayOutputStream output, int reserved) {
		int state = 0;
		int copied = 0;
		int length = 0;
		int position = 0;
		// Indices are masked with 4095, so only a 4096-byte ring is used. Unwritten slots are
		// zero.
		byte[] window = new byte[4113];
		int written = 0;
		// Writing starts 18 bytes before the ring's end. 18 is the longest match: length 2..17
		// plus the inclusive copy loop.
		int writePos = 4078;
		int flags = 0;
		while (true) {
			// copying a back reference from the window
			if ((state == 2) && (copied <= length)) {
				byte value = window[(position + copied & 4095)];
				window[writePos++] = value;
				output.write(value);
				writePos &= 4095;
				copied++;
				written++;
				continue;
			}

			// the high byte marks how many flag bits are left
			if (((flags >>>= 1) & 256) == 0) {
				int read = input.read();
				if (read == -1) {
					break;
				}
				// ORing in 0xFF00 lets bit 8 survive exactly eight shifts, so a new flag byte is
				// read after eight items. Flag bit 1 means a literal, 0 a back reference.
				flags = read | 65280;
			}

			if ((flags & 1) == 1) {
				int read = input.read();
				if (read != -1) {
					window[writePos++] = (byte) read;
					writePos &= 4095;
					output.write((byte) read);
					written++;
					state = 1;
					continue;
				}
			} else {
				int low = input.read();
				if (low != -1) {
					int high = input.read();
					if (high != -1) {
						// 12-bit position: low 0x34 and high 0xA5 give position 0xA34 and length
						// 7, so 8 bytes are copied.
						position = (low | (high & 240) << 4);
						length = ((high & 15) + 2);
						copied = 0;
						state = 2;
						continue;
					}
				}
			}
			// Input that ends mid-item stops decoding.
			break;
		}

		// Returns -1 when no byte was produced.
		return written == 0 ? -1 : written;
	}

	private int findEntry(String name) {
		// The first byte of the lookup name is skipped whatever it is. The name is trimmed, and
		// the first matching entry wins.
		byte[] bytes = name.trim().getBytes();
		for (int entry = 0; entry < this.entryOffsets.length; entry++) {
			// names are stored without the leading '/'
			boolean match = (bytes.length - 1 == this.entryNames[entry].length);
			if (match) {
				for (int pos = 1; pos < bytes.length; pos++) {
					if (bytes[pos] != this.entryNames[entry][pos - 1]) {
						match = false;
						break;
					}
				}
			}

			if (match) {
				return entry;
			}
		}

		System.out.println(String.valueOf(name).concat(" not found"));
		return -1;
	}

	// Each index line is a 4-byte size followed by the name, ended by '\r'
	private void parseIndex(byte[] index) {
		this.entryNames = new byte[this.entryCount][];
		this.entryOffsets = new int[this.entryCount];
		this.entrySizes = new int[this.entryCount];
		int start = 0;
		int entry = 0;
		int offset = 0;
		// A line ends at byte 13 or at the last index byte, which is then the name's last byte.
		// Lines with no name bytes after the size are skipped.
		for (int pos = 0; pos < index.length; pos++) {
			if (((index[pos] == 13) || (pos == index.length - 1))
					&& (pos - start - 4 > 0)) {
				this.entrySizes[entry] = (((index[start] & 255) << 24)
						| ((index[(start + 1)] & 255) << 16)
						| ((index[(start + 2)] & 255) << 8) | (index[(start + 3)] & 255));
				this.entryOffsets[entry] = offset;
				// Offsets accumulate in index order, so entry data is stored back to back in that
				// same order.
				offset += this.entrySizes[entry];
				int nameLength = pos - start - (index[pos] == 13 ? 4 : 3);
				this.entryNames[entry] = new byte[nameLength];
				for (int k = 0; k < nameLength; k++) {
					this.entryNames[entry][k] = index[(start + 4 + k)];
				}

				start = pos + 1;
				entry++;
			}
		}
	}

	private static int readInt(byte[] bytes) {
		// Big-endian. The & 255 masks stop sign extension.
		return (((bytes[0] & 255) << 24) | ((bytes[1] & 255) << 16)
				| ((bytes[2] & 255) << 8) | (bytes[3] & 255));
	}
}
