// A stand-in for the app's chapter audio server, written for this app (the real server can't be
// had). Plain JDK only. It serves each book archive that BibleAudioItem.remoteAudioResourceName
// names (01.zip ... 66.zip, with 3137.zip, 5257.zip and 5965.zip shared by book ranges) as a zip of
// STORED entries BB_CC.mp3, one per chapter, each a few silent MP3 frames. The archives are made
// by this code, always the same bytes, so their sizes are fixed (R.array.file_sizes holds them).
// Start it on 127.0.0.1:8765 (R.string.audio_url) with: java stubs/audioserver/AudioServer.java
package audioserver;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class AudioServer {

    /** Chapters of each book, index = bookId - 1. */
    static final int[] CHAPTERS = {50, 40, 27, 36, 34, 24, 21, 4, 31, 24, 22, 25, 29, 36, 10, 13,
            10, 42, 150, 31, 12, 8, 66, 52, 5, 48, 12, 14, 3, 9, 1, 4, 7, 3, 3, 3, 2, 14, 4, 28, 16,
            24, 21, 28, 16, 16, 13, 6, 6, 4, 4, 5, 3, 6, 4, 3, 1, 13, 5, 5, 3, 5, 1, 1, 1, 22};

    /** Starts serving the archives of the given books (all 66 when none are given). */
    public static HttpServer start(int port, int... books) throws IOException {
        final boolean[] served = new boolean[67];
        for (int b = 1; b <= 66; b++) {
            served[b] = books.length == 0;
        }
        for (int b : books) {
            served[b] = true;
        }
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring(1);
            byte[] body = null;
            for (int b = 1; b <= 66 && body == null; b++) {
                if (served[b] && name.equals(archiveName(b))) {
                    body = archive(name);
                }
            }
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", "application/zip");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    /** The archive name of a book, as BibleAudioItem.remoteAudioResourceName gives it. */
    static String archiveName(int bookId) {
        if (bookId >= 31 && bookId <= 37) return "3137.zip";
        if (bookId >= 52 && bookId <= 57) return "5257.zip";
        if (bookId >= 59 && bookId <= 65) return "5965.zip";
        return (bookId < 10 ? "0" : "") + bookId + ".zip";
    }

    /** The zip of every chapter of the books in the named archive. */
    public static byte[] archive(String name) throws IOException {
        byte[] mp3 = silentMp3();
        CRC32 crc = new CRC32();
        crc.update(mp3);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int b = 1; b <= 66; b++) {
                if (!archiveName(b).equals(name)) continue;
                for (int c = 1; c <= CHAPTERS[b - 1]; c++) {
                    ZipEntry entry = new ZipEntry((b < 10 ? "0" : "") + b + "_" + (c < 10 ? "0" : "") + c + ".mp3");
                    entry.setMethod(ZipEntry.STORED);
                    entry.setSize(mp3.length);
                    entry.setCompressedSize(mp3.length);
                    entry.setCrc(crc.getValue());
                    entry.setTime(946728000000L); // 2000-01-01, inside the DOS time range
                    zip.putNextEntry(entry);
                    zip.write(mp3);
                    zip.closeEntry();
                }
            }
        }
        return bytes.toByteArray();
    }

    /** Eight silent MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz, mono), about 0.2 s. */
    static byte[] silentMp3() {
        byte[] mp3 = new byte[8 * 417];
        for (int i = 0; i < mp3.length; i += 417) {
            mp3[i] = (byte) 0xFF;
            mp3[i + 1] = (byte) 0xFB;
            mp3[i + 2] = (byte) 0x90;
            mp3[i + 3] = (byte) 0xC4;
        }
        return mp3;
    }

    public static void main(String[] args) throws IOException {
        start(8765);
        System.out.println("Audio stand-in serving on http://127.0.0.1:8765/");
    }
}
