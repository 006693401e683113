// Stand-in of the shopping centre's content server (test side only): builds the files it serves
// (placeholder PNGs, .dh5 brochure packs, the old HTML map's zip) and reads multipart uploads.
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Packs {
	/** a pack must be over 1,000,000 bytes, or the brochure list takes it for an unfinished download */
	static final int DH5_MIN_SIZE = 1 << 20;

	/** a plain w x h RGB PNG in a colour taken from seed, with a darker frame */
	static byte[] png(int w, int h, String seed) {
		int c = seed.hashCode();
		int r = 96 + (c & 0x7f), g = 96 + ((c >> 8) & 0x7f), b = 96 + ((c >> 16) & 0x7f);
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < h; y++) {
			raw.write(0);
			for (int x = 0; x < w; x++) {
				boolean frame = x < 2 || y < 2 || x >= w - 2 || y >= h - 2;
				raw.write(frame ? r / 2 : r);
				raw.write(frame ? g / 2 : g);
				raw.write(frame ? b / 2 : b);
			}
		}
		try {
			ByteArrayOutputStream z = new ByteArrayOutputStream();
			DeflaterOutputStream d = new DeflaterOutputStream(z);
			raw.writeTo(d);
			d.close();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
			ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
			int32(ihdr, w);
			int32(ihdr, h);
			ihdr.write(new byte[] { 8, 2, 0, 0, 0 }); // 8 bits, RGB
			chunk(out, "IHDR", ihdr.toByteArray());
			chunk(out, "IDAT", z.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return out.toByteArray();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		int32(out, data.length);
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		out.write(t);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		int32(out, (int) crc.getValue());
	}

	private static void int32(ByteArrayOutputStream out, int v) {
		out.write(v >>> 24);
		out.write(v >>> 16);
		out.write(v >>> 8);
		out.write(v);
	}

	/**
	 * A .dh5 pack as Dh5Pack.unpack reads it: Base64 of the header "n,length,path;..." then ";EH;",
	 * then the files back to back, padded with zeros to DH5_MIN_SIZE (the reader ignores the tail).
	 */
	static byte[] dh5(Map<String, byte[]> files) {
		StringBuilder header = new StringBuilder();
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		int n = 0;
		for (Map.Entry<String, byte[]> f : files.entrySet()) {
			if (n > 0)
				header.append(';');
			header.append(n++).append(',').append(f.getValue().length).append(',').append(f.getKey());
			data.writeBytes(f.getValue());
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(Base64.getEncoder().encode(header.toString().getBytes(StandardCharsets.UTF_8)));
		out.writeBytes(";EH;".getBytes(StandardCharsets.US_ASCII));
		out.writeBytes(data.toByteArray());
		if (out.size() < DH5_MIN_SIZE)
			out.writeBytes(new byte[DH5_MIN_SIZE - out.size()]);
		return out.toByteArray();
	}

	static byte[] zip(Map<String, byte[]> files) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ZipOutputStream z = new ZipOutputStream(out);
			for (Map.Entry<String, byte[]> f : files.entrySet()) {
				z.putNextEntry(new ZipEntry(f.getKey()));
				z.write(f.getValue());
				z.closeEntry();
			}
			z.close();
			return out.toByteArray();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** one part of a multipart/form-data body */
	static class Part {
		String filename;
		String type;
		byte[] data;

		String text() {
			Matcher m = Pattern.compile("charset=([^;\\s]+)").matcher(type == null ? "" : type);
			return new String(data, m.find() ? java.nio.charset.Charset.forName(m.group(1)) : StandardCharsets.UTF_8);
		}
	}

	/** the parts of a multipart/form-data body by field name */
	static Map<String, Part> multipart(byte[] body, String contentType) {
		Map<String, Part> parts = new LinkedHashMap<>();
		Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
		if (!bm.find())
			return parts;
		byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
				break; // closing delimiter
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int next = indexOf(body, delim, start);
			if (headEnd < 0 || next < 0)
				break;
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			int end = next - 2; // the CRLF before the delimiter belongs to it
			Part p = new Part();
			p.data = java.util.Arrays.copyOfRange(body, headEnd + 4, Math.max(end, headEnd + 4));
			Matcher name = Pattern.compile("(?<!file)name=\"([^\"]*)\"").matcher(head);
			Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
			Matcher type = Pattern.compile("(?i)content-type:\\s*([^\r\n]+)").matcher(head);
			p.filename = file.find() ? file.group(1) : null;
			p.type = type.find() ? type.group(1).trim() : null;
			if (name.find())
				parts.put(name.group(1), p);
			pos = next;
		}
		return parts;
	}

	private static int indexOf(byte[] a, byte[] b, int from) {
		outer: for (int i = from; i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++)
				if (a[i + j] != b[j])
					continue outer;
			return i;
		}
		return -1;
	}
}
