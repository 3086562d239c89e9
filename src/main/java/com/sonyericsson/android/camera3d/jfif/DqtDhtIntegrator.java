package com.sonyericsson.android.camera3d.jfif;

import java.io.ByteArrayOutputStream;

/**
 * Makes a JPEG stream self-contained: the output starts with SOI followed by APP0 (a JFIF APP0 is
 * put in when the input has none there) and carries Huffman tables (the standard tables of ITU-T
 * T.81 Annex K.3 are put in front of SOS when the input has no DHT, as abbreviated motion JPEG
 * streams do). The input must carry its quantization tables.
 */
public final class DqtDhtIntegrator {

    private static final int MARKER_APP0 = 0xE0;
    private static final int MARKER_DQT = 0xDB;
    private static final int MARKER_DHT = 0xC4;
    private static final int MARKER_SOS = 0xDA;

    /** JFIF 1.01 APP0, no units, aspect ratio 1:1, no thumbnail. */
    private static final byte[] JFIF_APP0 = {
            (byte) 0xFF, (byte) 0xE0, 0, 16, 'J', 'F', 'I', 'F', 0, 1, 1, 0, 0, 1, 0, 1, 0, 0
    };

    /** The four standard Huffman tables of Annex K.3 in one DHT segment. */
    private static final byte[] STANDARD_DHT = createStandardDht();

    private DqtDhtIntegrator() {
    }

    /**
     * Copies src into dst with SOI and APP0 first and the Huffman tables complemented.
     *
     * @param src a JPEG stream.
     * @param dst the destination, large enough for src plus the added segments.
     * @return the valid length of dst.
     * @throws IntegrationMakerException when src is not a JPEG up to its scan, has no DQT, or dst
     *             is too small.
     */
    public static int integrate(byte[] src, byte[] dst) throws IntegrationMakerException {
        if (src.length < 4 || (src[0] & 0xFF) != 0xFF || (src[1] & 0xFF) != 0xD8) {
            throw new IntegrationMakerException("No SOI");
        }
        boolean hasDqt = false;
        boolean hasDht = false;
        int sos = -1;
        int pos = 2;
        while (pos + 4 <= src.length && (src[pos] & 0xFF) == 0xFF) {
            int marker = src[pos + 1] & 0xFF;
            if (marker == MARKER_SOS) {
                sos = pos;
                break;
            }
            hasDqt |= marker == MARKER_DQT;
            hasDht |= marker == MARKER_DHT;
            pos += 2 + (((src[pos + 2] & 0xFF) << 8) | (src[pos + 3] & 0xFF));
        }
        if (sos < 0 || !hasDqt) {
            throw new IntegrationMakerException("No SOS or no DQT");
        }
        boolean hasApp0 = (src[3] & 0xFF) == MARKER_APP0;
        int length = src.length + (hasApp0 ? 0 : JFIF_APP0.length)
                + (hasDht ? 0 : STANDARD_DHT.length);
        if (dst.length < length) {
            throw new IntegrationMakerException("Destination too small");
        }
        int out = 2;
        System.arraycopy(src, 0, dst, 0, 2);
        if (!hasApp0) {
            System.arraycopy(JFIF_APP0, 0, dst, out, JFIF_APP0.length);
            out += JFIF_APP0.length;
        }
        System.arraycopy(src, 2, dst, out, sos - 2);
        out += sos - 2;
        if (!hasDht) {
            System.arraycopy(STANDARD_DHT, 0, dst, out, STANDARD_DHT.length);
            out += STANDARD_DHT.length;
        }
        System.arraycopy(src, sos, dst, out, src.length - sos);
        return length;
    }

    private static byte[] createStandardDht() {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        os.write(0xFF);
        os.write(MARKER_DHT);
        os.write(0);
        os.write(0); // length, set below
        int[] dcValues = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
        writeTable(os, 0x00, new int[] {0, 1, 5, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0},
                dcValues);
        writeTable(os, 0x10, new int[] {0, 2, 1, 3, 3, 2, 4, 3, 5, 5, 4, 4, 0, 0, 1, 0x7D},
                acValues(new int[] {
                        0x01, 0x02, 0x03, 0x00, 0x04, 0x11, 0x05, 0x12, 0x21, 0x31, 0x41, 0x06,
                        0x13, 0x51, 0x61, 0x07, 0x22, 0x71, 0x14, 0x32, 0x81, 0x91, 0xA1, 0x08,
                        0x23, 0x42, 0xB1, 0xC1, 0x15, 0x52, 0xD1, 0xF0, 0x24, 0x33, 0x62, 0x72,
                        0x82, 0x09, 0x0A, 0x16}));
        writeTable(os, 0x01, new int[] {0, 3, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0},
                dcValues);
        writeTable(os, 0x11, new int[] {0, 2, 1, 2, 4, 4, 3, 4, 7, 5, 4, 4, 0, 1, 2, 0x77},
                acValues(new int[] {
                        0x00, 0x01, 0x02, 0x03, 0x11, 0x04, 0x05, 0x21, 0x31, 0x06, 0x12, 0x41,
                        0x51, 0x07, 0x61, 0x71, 0x13, 0x22, 0x32, 0x81, 0x08, 0x14, 0x42, 0x91,
                        0xA1, 0xB1, 0xC1, 0x09, 0x23, 0x33, 0x52, 0xF0, 0x15, 0x62, 0x72, 0xD1,
                        0x0A, 0x16, 0x24, 0x34, 0xE1, 0x25, 0xF1}));
        byte[] dht = os.toByteArray();
        dht[2] = (byte) ((dht.length - 2) >> 8);
        dht[3] = (byte) (dht.length - 2);
        return dht;
    }

    /**
     * The 162 AC symbols of a standard table: its irregular head, then every other run/size
     * symbol (run 0-15, size 1-10) in ascending order.
     */
    private static int[] acValues(int[] head) {
        int[] values = new int[162];
        boolean[] used = new boolean[256];
        int n = 0;
        for (int v : head) {
            values[n++] = v;
            used[v] = true;
        }
        for (int run = 0; run < 16; run++) {
            for (int size = 1; size <= 10; size++) {
                int v = (run << 4) | size;
                if (!used[v]) {
                    values[n++] = v;
                }
            }
        }
        return values;
    }

    private static void writeTable(ByteArrayOutputStream os, int classAndId, int[] bits,
            int[] values) {
        os.write(classAndId);
        for (int b : bits) {
            os.write(b);
        }
        for (int v : values) {
            os.write(v);
        }
    }
}
