/*
 * Bytes served by the stand-in of the remote services (RemoteServer): a solid-colour PNG for
 * artwork, avatars and Last.fm images, and a short silent MP3 with an ID3v2.3 tag for streams.
 */
package host;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public final class RemoteMedia {

    /** MPEG-1 Layer III, 128 kbps, 44.1 kHz, no padding: 144 * 128000 / 44100 = 417 bytes. */
    private static final int FRAME_LENGTH = 417;
    private static final int FRAME_COUNT = 40;

    private RemoteMedia() {
    }

    /** A size x size PNG of one colour derived from seed (the same seed gives the same colour). */
    static byte[] png(String seed, int size) {
        int h = seed.hashCode() * 0x9E3779B1;
        byte r = (byte) (64 + ((h >>> 16) & 0x7f));
        byte g = (byte) (64 + ((h >>> 8) & 0x7f));
        byte b = (byte) (64 + (h & 0x7f));
        byte[] raw = new byte[size * (1 + 3 * size)];
        int p = 0;
        for (int y = 0; y < size; y++) {
            raw[p++] = 0; // filter type: none
            for (int x = 0; x < size; x++) {
                raw[p++] = r;
                raw[p++] = g;
                raw[p++] = b;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!deflater.finished()) {
            idat.write(buf, 0, deflater.deflate(buf));
        }
        deflater.end();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(ihdr);
            d.writeInt(size);
            d.writeInt(size);
            d.writeByte(8); // bit depth
            d.writeByte(2); // colour type: RGB
            d.writeByte(0); // compression
            d.writeByte(0); // filter
            d.writeByte(0); // no interlace
            chunk(out, "IHDR", ihdr.toByteArray());
            chunk(out, "IDAT", idat.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data)
            throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt(data.length);
        d.write(t);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }

    /**
     * An ID3v2.3 tag (TIT2, TPE1, TALB, and TLEN: the length the host plays every source for,
     * Host.MEDIA_DURATION_MS) followed by a second or so of silent MPEG audio.
     */
    public static byte[] mp3(String title, String artist, String album) {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        textFrame(frames, "TIT2", title);
        textFrame(frames, "TPE1", artist);
        textFrame(frames, "TALB", album);
        textFrame(frames, "TLEN", String.valueOf(Host.MEDIA_DURATION_MS));
        int size = frames.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write('I');
        out.write('D');
        out.write('3');
        out.write(3); // version 2.3.0
        out.write(0);
        out.write(0); // flags
        // tag size without the header, synchsafe (7 bits a byte)
        out.write((size >> 21) & 0x7f);
        out.write((size >> 14) & 0x7f);
        out.write((size >> 7) & 0x7f);
        out.write(size & 0x7f);
        byte[] tagFrames = frames.toByteArray();
        out.write(tagFrames, 0, tagFrames.length);
        byte[] frame = new byte[FRAME_LENGTH];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x90;
        frame[3] = (byte) 0x64;
        for (int i = 0; i < FRAME_COUNT; i++) {
            out.write(frame, 0, frame.length);
        }
        return out.toByteArray();
    }

    /** Text in ISO-8859-1 (encoding 0) when it fits, else UTF-16 with a byte order mark (1). */
    private static void textFrame(ByteArrayOutputStream out, String id, String text) {
        Charset latin1 = StandardCharsets.ISO_8859_1;
        boolean fits = latin1.newEncoder().canEncode(text);
        byte[] body = fits ? text.getBytes(latin1) : utf16(text);
        int size = 1 + body.length;
        byte[] idBytes = id.getBytes(StandardCharsets.US_ASCII);
        out.write(idBytes, 0, 4);
        out.write((size >>> 24) & 0xff); // v2.3 frame sizes are plain 32-bit
        out.write((size >>> 16) & 0xff);
        out.write((size >>> 8) & 0xff);
        out.write(size & 0xff);
        out.write(0);
        out.write(0); // frame flags
        out.write(fits ? 0 : 1);
        out.write(body, 0, body.length);
    }

    private static byte[] utf16(String text) {
        byte[] le = text.getBytes(StandardCharsets.UTF_16LE);
        byte[] body = new byte[2 + le.length];
        body[0] = (byte) 0xFF;
        body[1] = (byte) 0xFE;
        System.arraycopy(le, 0, body, 2, le.length);
        return body;
    }
}
