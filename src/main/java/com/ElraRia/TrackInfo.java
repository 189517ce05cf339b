/*
 * Parses the tag at the start of a stream into artist, album and year. read checks the 10-byte
 * header, reads the whole tag body, undoes tag-wide unsynchronisation for 2.3 and skips any
 * extended header. It then walks the frames in order and hands text frames to text. Sizes come
 * from syncsafe (seven bits per byte) or bigEndian (eight). A frame whose size runs past the tag,
 * or the start of padding, ends the walk, and the fields found so far are kept.
 */
package com.ElraRia;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The tags of a track (artist, album, year) as its audio file's ID3v2 tag (version 2.3 or 2.4)
 * holds them. A tag without a frame leaves that field empty.
 */
public final class TrackInfo {

    public String artist = "";
    public String album = "";
    public String year = "";

    /**
     * Reads the ID3v2 tag at the start of an audio file. Only the tag's bytes are read from the
     * stream. Returns null when the file starts with no ID3v2 tag of a version it knows.
     */
    static TrackInfo read(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        byte[] header = new byte[10];
        // readFully throws EOFException if the stream ends before ten bytes, so a file that is too
        // short fails instead of returning null.
        data.readFully(header);
        int version = header[3];
        if (header[0] != 'I' || header[1] != 'D' || header[2] != '3' || (version != 3 && version != 4)) {
            return null;
        }
        // The tag size is syncsafe in both versions: bytes 00 00 02 01 give 2*128 + 1 = 257 body
        // bytes.
        byte[] tag = new byte[syncsafe(header, 6)];
        data.readFully(tag);
        int flags = header[5];
        // For 2.3 the header flag covers the whole tag, so it is undone once here; for 2.4 the
        // code checks each frame's own flag instead.
        if (version == 3 && (flags & 0x80) != 0) {
            tag = resync(tag, 0, tag.length);
        }
        int pos = 0;
        if ((flags & 0x40) != 0) {
            // The extended header's size counts itself in 2.4, and not its own four bytes in 2.3.
            pos = version == 4 ? syncsafe(tag, 0) : 4 + bigEndian(tag, 0);
        }
        TrackInfo info = new TrackInfo();
        // The walk stops at a zero byte where a frame ID would start, or when fewer than ten bytes
        // remain for a frame header.
        while (pos + 10 <= tag.length && tag[pos] != 0) {
            String id = new String(tag, pos, 4, StandardCharsets.ISO_8859_1);
            // A 2.3 size is a plain 32-bit number, so a set top bit makes it negative, and the
            // check below then ends the walk.
            int size = version == 4 ? syncsafe(tag, pos + 4) : bigEndian(tag, pos + 4);
            int format = tag[pos + 9];
            pos += 10;
            if (size < 0 || size > tag.length - pos) {
                break;
            }
            // Compressed or encrypted frames are skipped.
            boolean packed = version == 4 ? (format & 0x0c) != 0 : (format & 0xc0) != 0;
            // size > 0 ensures that the encoding byte text reads from frame[0] exists.
            if (id.charAt(0) == 'T' && size > 0 && !packed) {
                // A 2.4 frame with format bit 0x02 is resynced on its own, so the copy can be
                // shorter than size.
                byte[] frame = version == 4 && (format & 0x02) != 0
                        ? resync(tag, pos, size) : Arrays.copyOfRange(tag, pos, pos + size);
                if ("TPE1".equals(id)) {
                    info.artist = text(frame);
                } else if ("TALB".equals(id)) {
                    info.album = text(frame);
                } else if ("TYER".equals(id) || "TDRC".equals(id)) {
                    info.year = text(frame);
                }
            }
            // pos always moves by the size the tag states, even when the frame was resynced to
            // fewer bytes.
            pos += size;
        }
        return info;
    }

    /**
     * A text frame: its encoding byte, then its first value (2.4 separates values with a null).
     */
    private static String text(byte[] frame) {
        Charset charset;
        // Encoding 1 goes to UTF_16, which reads the byte order mark; any other unknown byte falls
        // back to ISO-8859-1.
        switch (frame[0]) {
            case 1:
                charset = StandardCharsets.UTF_16;
                break;
            case 2:
                charset = StandardCharsets.UTF_16BE;
                break;
            case 3:
                charset = StandardCharsets.UTF_8;
                break;
            default:
                charset = StandardCharsets.ISO_8859_1;
        }
        String text = new String(frame, 1, frame.length - 1, charset);
        int end = text.indexOf('\0');
        // Only the text before the first null character is kept, and it is trimmed; a frame
        // holding only the encoding byte gives an empty string.
        return (end >= 0 ? text.substring(0, end) : text).trim();
    }

    private static int syncsafe(byte[] b, int off) {
        return (b[off] & 0x7f) << 21 | (b[off + 1] & 0x7f) << 14 | (b[off + 2] & 0x7f) << 7 | (b[off + 3] & 0x7f);
    }

    private static int bigEndian(byte[] b, int off) {
        return (b[off] & 0xff) << 24 | (b[off + 1] & 0xff) << 16 | (b[off + 2] & 0xff) << 8 | (b[off + 3] & 0xff);
    }

    /**
     * Undoes unsynchronisation: every 0xff 0x00 pair stands for 0xff.
     */
    private static byte[] resync(byte[] b, int off, int len) {
        byte[] out = new byte[len];
        int n = 0;
        for (int i = off; i < off + len; i++) {
            out[n++] = b[i];
            // A pair is collapsed only when both bytes lie inside the range: ff 00 e0 becomes ff
            // e0, while a final ff is kept. The result is cut to the n bytes written.
            if (b[i] == (byte) 0xff && i + 1 < off + len && b[i + 1] == 0) {
                i++;
            }
        }
        return Arrays.copyOf(out, n);
    }
}
