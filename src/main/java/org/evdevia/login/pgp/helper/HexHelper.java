/*
 * Hex helpers built on java.util.HexFormat with uppercase digits. A null array formats as the
 * string "null" instead of throwing, and formatHexBlock renders a multi-line dump with offsets,
 * hex and a text column.
 */
package org.evdevia.login.pgp.helper;

import java.util.Arrays;
import java.util.HexFormat;
import java.util.Locale;

public abstract class HexHelper {
	public static final HexFormat HEX_FORMAT = HexFormat.of().withUpperCase();
	public static final HexFormat HEX_FORMAT_SPC = HEX_FORMAT.withDelimiter(" ");

	public static final String formatHex(byte[] data, int from, int to) {
		if (data == null)
			return String.valueOf(data);

		return HEX_FORMAT.formatHex(data, from, to);
	}

	public static final String formatHex(byte[] data) {
		if (data == null)
			return String.valueOf(data);

		return HEX_FORMAT.formatHex(data);
	}

	public static final byte[] parseHex(CharSequence hex) {
		return HEX_FORMAT.parseHex(hex);
	}

	/**
	 * Each 16-byte row is "\n  ", a 4-digit hex offset, the hex split into two groups of 8, and a
	 * 17-character text column with a space after the eighth character. Bytes below 0x20, or
	 * negative ones (0x80 and up), show as '.'. Empty input returns "".
	 */
	public static final String formatHexBlock(byte[] data) {
		if (data == null)
			return String.valueOf(data);

		StringBuilder sb = new StringBuilder();
		char[] plain = new char[17];
		Arrays.fill(plain, ' ');
		for (int pos = 0; pos < data.length; pos += 16) {
			sb.append("\n  ");
			int i = 0;
			for (int j = pos; j < pos + 16 && j < data.length; j++) {
				byte c = data[j];
				if (c >= ' ' && c < 128)
					plain[i++] = (char) c;
				else
					plain[i++] = '.';
				if (i == 8)
					plain[i++] = ' ';
			}
			// plain is reused across rows, so a short last row must blank its tail or it would
			// show bytes from the previous row.
			while (i < 17)
				plain[i++] = ' ';

			String hex = HEX_FORMAT_SPC.formatHex(data, pos, Math.min(pos + 16, data.length));
			// Eight bytes of hex take 23 characters plus the delimiter, so substring(0, 24) ends
			// in a space. The second group is padded to 24, giving 49 columns, the same width
			// %-49s gives a short row, which keeps the text column aligned.
			if (hex.length() > 24)
				sb.append(String.format(Locale.ENGLISH, "%04X: %s %-24s  %s", pos, hex.substring(0, 24),
						hex.substring(24), String.valueOf(plain)));
			else
				sb.append(String.format(Locale.ENGLISH, "%04X: %-49s  %s", pos, hex, String.valueOf(plain)));
		}

		return sb.toString();
	}

}
