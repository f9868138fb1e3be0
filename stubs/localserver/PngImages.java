// Part of the local stand-in for the account, profile, captcha and virtual-account servers:
// draws the captcha and avatar images that server hands out.
package localserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Makes small grey-scale PNG images in code: captcha digits drawn with a 3x5 dot font, and
 * plain avatar squares.
 */
final class PngImages {

    /** Rows of the 3x5 font for the digits 0-9, three bits a row. */
    private static final int[][] DIGITS = {
            {7, 5, 5, 5, 7}, {2, 6, 2, 2, 7}, {7, 1, 7, 4, 7}, {7, 1, 7, 1, 7}, {5, 5, 7, 1, 1},
            {7, 4, 7, 1, 7}, {7, 4, 7, 5, 7}, {7, 1, 2, 2, 2}, {7, 5, 7, 5, 7}, {7, 5, 7, 1, 7}};

    private static final int SCALE = 4;
    private static final int MARGIN = 4;

    private PngImages() {
    }

    /**
     * Draws the digits of {@code text} black on white.
     */
    static byte[] captcha(String text) {
        int cell = 3 * SCALE + MARGIN;
        int width = MARGIN + text.length() * cell;
        int height = 5 * SCALE + 2 * MARGIN;
        byte[][] pixels = new byte[height][width];
        for (byte[] row : pixels) {
            java.util.Arrays.fill(row, (byte) 0xFF);
        }
        for (int i = 0; i < text.length(); i++) {
            int[] glyph = DIGITS[text.charAt(i) - '0'];
            int left = MARGIN + i * cell;
            for (int gy = 0; gy < 5; gy++) {
                for (int gx = 0; gx < 3; gx++) {
                    if ((glyph[gy] & (4 >> gx)) == 0) {
                        continue;
                    }
                    for (int y = 0; y < SCALE; y++) {
                        for (int x = 0; x < SCALE; x++) {
                            pixels[MARGIN + gy * SCALE + y][left + gx * SCALE + x] = 0;
                        }
                    }
                }
            }
        }
        return encode(pixels, width, height);
    }

    /**
     * A square of one grey level.
     */
    static byte[] square(int size, int grey) {
        byte[][] pixels = new byte[size][size];
        for (byte[] row : pixels) {
            java.util.Arrays.fill(row, (byte) grey);
        }
        return encode(pixels, size, size);
    }

    private static byte[] encode(byte[][] pixels, int width, int height) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream deflater = new DeflaterOutputStream(raw)) {
                for (byte[] row : pixels) {
                    deflater.write(0); // filter type: none
                    deflater.write(row);
                }
            }
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream h = new DataOutputStream(header);
            h.writeInt(width);
            h.writeInt(height);
            h.writeByte(8); // bit depth
            h.writeByte(0); // colour type: grey
            h.writeByte(0); // compression
            h.writeByte(0); // filter method
            h.writeByte(0); // no interlace

            ByteArrayOutputStream png = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(png);
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            chunk(out, "IHDR", header.toByteArray());
            chunk(out, "IDAT", raw.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        out.writeInt(data.length);
        out.write(typeBytes);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }
}
