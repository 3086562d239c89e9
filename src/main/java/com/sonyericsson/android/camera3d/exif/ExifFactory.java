package com.sonyericsson.android.camera3d.exif;

import android.location.Location;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Generates an Exif APP1 segment (FF E1, length, "Exif\0\0", big-endian TIFF structure) from an
 * {@link ExifOption}: IFD0 (model, orientation, date and time), the Exif IFD (pixel dimensions),
 * the GPS IFD when a location is given and IFD1 with the JPEG thumbnail.
 */
public final class ExifFactory {

    /** Longest model name written, in bytes, without the terminating NUL. */
    private static final int MAX_MODEL_LENGTH = 63;

    /**
     * Upper bound of the segment without the thumbnail data: 10 (marker, length, "Exif\0\0") + 8
     * (TIFF header) + 150 (IFD0, 5 entries, model 64 and date 20 bytes) + 30 (Exif IFD, 2 entries)
     * + 206 (GPS IFD, 9 entries, 92 bytes of values) + 42 (IFD1, 3 entries) = 446.
     */
    private static final int MAX_LENGTH_WITHOUT_THUMBNAIL = 446;

    /** Largest APP1 segment: the length field counts 65535 bytes, plus the 2 marker bytes. */
    private static final int MAX_SEGMENT_SIZE = 65535 + 2;

    private static final int TYPE_BYTE = 1;
    private static final int TYPE_ASCII = 2;
    private static final int TYPE_SHORT = 3;
    private static final int TYPE_LONG = 4;
    private static final int TYPE_RATIONAL = 5;

    /** Bytes before the TIFF header: FF E1, the length and "Exif\0\0". */
    private static final int TIFF_START = 10;

    private ExifFactory() {
    }

    /**
     * @return the largest number of bytes {@link #generate} writes besides the thumbnail data.
     */
    public static int getLength() {
        return MAX_LENGTH_WITHOUT_THUMBNAIL;
    }

    /**
     * Writes the Exif APP1 segment to buf.
     *
     * @param buf destination, at least {@link #getLength()} plus the thumbnail length bytes.
     * @param opt the values to write.
     * @return the number of bytes written, or 0 when buf is too small.
     */
    public static int generate(byte[] buf, ExifOption opt) {
        Ifd ifd0 = new Ifd();
        Ifd exif = new Ifd();
        Ifd gps = null;
        Ifd ifd1 = null;

        if (opt.mModel != null) {
            String model = opt.mModel.length() > MAX_MODEL_LENGTH
                    ? opt.mModel.substring(0, MAX_MODEL_LENGTH) : opt.mModel;
            ifd0.add(0x0110, TYPE_ASCII, ascii(model));
        }
        ifd0.add(0x0112, TYPE_SHORT, shorts(opt.mOrientation));
        if (opt.mDateTime != null) {
            ifd0.add(0x0132, TYPE_ASCII, ascii(opt.mDateTime));
        }
        Entry exifPointer = ifd0.add(0x8769, TYPE_LONG, longs(0));
        Entry gpsPointer = null;
        if (opt.mGPSOption != null) {
            gpsPointer = ifd0.add(0x8825, TYPE_LONG, longs(0));
            gps = createGpsIfd(opt.mGPSOption);
        }

        exif.add(0xA002, TYPE_LONG, longs(opt.mPixelXDimension));
        exif.add(0xA003, TYPE_LONG, longs(opt.mPixelYDimension));

        int thumbLength = opt.mThumbnailData == null ? 0
                : (int) Math.min(opt.mThumbnailDataLength, opt.mThumbnailData.length);
        Entry thumbOffset = null;
        if (thumbLength > 0) {
            ifd1 = new Ifd();
            ifd1.add(0x0103, TYPE_SHORT, shorts(6)); // JPEG compression
            thumbOffset = ifd1.add(0x0201, TYPE_LONG, longs(0));
            ifd1.add(0x0202, TYPE_LONG, longs(thumbLength));
        }

        // Offsets are relative to the TIFF header.
        int exifOffset = 8 + ifd0.size();
        int gpsOffset = exifOffset + exif.size();
        int ifd1Offset = gpsOffset + (gps != null ? gps.size() : 0);
        int end = ifd1Offset + (ifd1 != null ? ifd1.size() : 0);
        if (ifd1 != null && TIFF_START + end + thumbLength > MAX_SEGMENT_SIZE) {
            // The thumbnail does not fit into one segment: it is left out.
            ifd1 = null;
            thumbLength = 0;
            end = ifd1Offset;
        }
        int total = TIFF_START + end + thumbLength;
        if (buf.length < total) {
            return 0;
        }
        exifPointer.mData = longs(exifOffset);
        if (gpsPointer != null) {
            gpsPointer.mData = longs(gpsOffset);
        }

        ByteBuffer bb = ByteBuffer.wrap(buf, 0, total);
        bb.put((byte) 0xFF).put((byte) 0xE1).putShort((short) (total - 2));
        bb.put("Exif\0\0".getBytes(StandardCharsets.US_ASCII));
        bb.put((byte) 'M').put((byte) 'M').putShort((short) 0x002A).putInt(8);
        ifd0.write(bb, 8, ifd1 != null ? ifd1Offset : 0);
        exif.write(bb, exifOffset, 0);
        if (gps != null) {
            gps.write(bb, gpsOffset, 0);
        }
        if (ifd1 != null) {
            thumbOffset.mData = longs(end);
            ifd1.write(bb, ifd1Offset, 0);
            bb.put(opt.mThumbnailData, 0, thumbLength);
        }
        return total;
    }

    private static Ifd createGpsIfd(Location loc) {
        Ifd gps = new Ifd();
        gps.add(0x0000, TYPE_BYTE, new byte[] {2, 2, 0, 0});
        gps.add(0x0001, TYPE_ASCII, ascii(loc.getLatitude() >= 0 ? "N" : "S"));
        gps.add(0x0002, TYPE_RATIONAL, degrees(Math.abs(loc.getLatitude())));
        gps.add(0x0003, TYPE_ASCII, ascii(loc.getLongitude() >= 0 ? "E" : "W"));
        gps.add(0x0004, TYPE_RATIONAL, degrees(Math.abs(loc.getLongitude())));
        if (loc.hasAltitude()) {
            gps.add(0x0005, TYPE_BYTE, new byte[] {(byte) (loc.getAltitude() >= 0 ? 0 : 1)});
            gps.add(0x0006, TYPE_RATIONAL,
                    rationals(Math.round(Math.abs(loc.getAltitude()) * 1000), 1000));
        }
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
        c.setTimeInMillis(loc.getTime());
        gps.add(0x0007, TYPE_RATIONAL, rationals(c.get(Calendar.HOUR_OF_DAY), 1,
                c.get(Calendar.MINUTE), 1, c.get(Calendar.SECOND), 1));
        gps.add(0x001D, TYPE_ASCII, ascii(String.format(Locale.US, "%04d:%02d:%02d",
                c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH))));
        return gps;
    }

    /** Degrees, minutes and seconds (in 1/1000) of a non-negative angle. */
    private static byte[] degrees(double value) {
        long deg = (long) value;
        double minutes = (value - deg) * 60;
        long min = (long) minutes;
        long milliSec = Math.round((minutes - min) * 60 * 1000);
        return rationals(deg, 1, min, 1, milliSec, 1000);
    }

    private static byte[] ascii(String s) {
        byte[] text = s.getBytes(StandardCharsets.US_ASCII);
        byte[] data = new byte[text.length + 1];
        System.arraycopy(text, 0, data, 0, text.length);
        return data;
    }

    private static byte[] shorts(int value) {
        return ByteBuffer.allocate(2).putShort((short) value).array();
    }

    private static byte[] longs(long value) {
        return ByteBuffer.allocate(4).putInt((int) value).array();
    }

    /** Numerator and denominator pairs. */
    private static byte[] rationals(long... values) {
        ByteBuffer bb = ByteBuffer.allocate(values.length * 4);
        for (long v : values) {
            bb.putInt((int) v);
        }
        return bb.array();
    }

    /**
     * One IFD entry: the value is kept encoded, so its count follows from the type.
     */
    private static final class Entry {
        final int mTag;
        final int mType;
        byte[] mData;

        Entry(int tag, int type, byte[] data) {
            mTag = tag;
            mType = type;
            mData = data;
        }

        int count() {
            switch (mType) {
                case TYPE_SHORT:
                    return mData.length / 2;
                case TYPE_LONG:
                    return mData.length / 4;
                case TYPE_RATIONAL:
                    return mData.length / 8;
                default:
                    return mData.length;
            }
        }
    }

    /**
     * An image file directory; entries are added in ascending tag order. Values longer than 4
     * bytes follow the directory, each on an even offset.
     */
    private static final class Ifd {
        private final List<Entry> mEntries = new ArrayList<Entry>();

        Entry add(int tag, int type, byte[] data) {
            Entry e = new Entry(tag, type, data);
            mEntries.add(e);
            return e;
        }

        int size() {
            int size = 2 + 12 * mEntries.size() + 4;
            for (Entry e : mEntries) {
                if (e.mData.length > 4) {
                    size += (e.mData.length + 1) & ~1;
                }
            }
            return size;
        }

        /**
         * @param bb buffer positioned at offset (relative to the TIFF header).
         * @param offset this directory's offset.
         * @param next offset of the next directory, 0 for none.
         */
        void write(ByteBuffer bb, int offset, int next) {
            int valueOffset = offset + 2 + 12 * mEntries.size() + 4;
            bb.putShort((short) mEntries.size());
            for (Entry e : mEntries) {
                bb.putShort((short) e.mTag).putShort((short) e.mType).putInt(e.count());
                if (e.mData.length > 4) {
                    bb.putInt(valueOffset);
                    valueOffset += (e.mData.length + 1) & ~1;
                } else {
                    bb.put(e.mData).put(new byte[4 - e.mData.length]);
                }
            }
            bb.putInt(next);
            for (Entry e : mEntries) {
                if (e.mData.length > 4) {
                    bb.put(e.mData).put(new byte[e.mData.length & 1]);
                }
            }
        }
    }
}
