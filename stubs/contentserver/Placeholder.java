package contentserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Placeholder images for thumbnails, backgrounds and logos: a PNG of the asked size with a solid
 * background and a lighter centred rectangle, the colour taken from the image's name so each
 * entity keeps its own colour.
 */
final class Placeholder {

	private Placeholder() {
	}

	static byte[] png(String seed, int width, int height) throws IOException {
		int hash = seed.hashCode();
		int r = 64 + (hash & 0x7f), g = 64 + ((hash >> 8) & 0x7f), b = 64 + ((hash >> 16) & 0x7f);
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
			byte[] row = new byte[1 + width * 3];
			for (int y = 0; y < height; y++) {
				boolean band = y >= height / 4 && y < height * 3 / 4;
				for (int x = 0; x < width; x++) {
					boolean inner = band && x >= width / 4 && x < width * 3 / 4;
					row[1 + x * 3] = (byte) (inner ? (r + 255) / 2 : r);
					row[2 + x * 3] = (byte) (inner ? (g + 255) / 2 : g);
					row[3 + x * 3] = (byte) (inner ? (b + 255) / 2 : b);
				}
				z.write(row);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(out);
		data.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
		DataOutputStream h = new DataOutputStream(ihdr);
		h.writeInt(width);
		h.writeInt(height);
		h.write(new byte[] { 8, 2, 0, 0, 0 });
		chunk(data, "IHDR", ihdr.toByteArray());
		chunk(data, "IDAT", raw.toByteArray());
		chunk(data, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(DataOutputStream out, String type, byte[] body) throws IOException {
		byte[] t = type.getBytes("US-ASCII");
		out.writeInt(body.length);
		out.write(t);
		out.write(body);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(body);
		out.writeInt((int) crc.getValue());
	}
}
