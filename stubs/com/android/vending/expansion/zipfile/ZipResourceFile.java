// A small stand-in for the Play APK expansion zip library (com.android.vending.expansion.zipfile),
// written for this app. It holds only the members the app calls.
package com.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.HashMap;

/**
 * The entries of one or more zip files, read from each file's central directory. Only stored
 * (uncompressed) entries can be handed out, as a descriptor on the zip file itself.
 */
public class ZipResourceFile {

    private static final int EOCD_SIGNATURE = 0x06054b50;
    private static final int CENTRAL_SIGNATURE = 0x02014b50;
    private static final int LOCAL_SIGNATURE = 0x04034b50;
    private static final int EOCD_SIZE = 22;
    private static final int CENTRAL_HEADER_SIZE = 46;
    private static final int LOCAL_HEADER_SIZE = 30;
    private static final int MAX_COMMENT_SIZE = 0xffff;
    private static final int METHOD_STORED = 0;
    private static final int FLAG_UTF8 = 0x0800;

    private static final class Entry {
        File zipFile;
        String name;
        int method;
        long uncompressedSize;
        long localHeaderOffset;
    }

    private final HashMap<String, Entry> mEntries = new HashMap<String, Entry>();

    ZipResourceFile() {
    }

    /**
     * Adds the entries of one zip file; an entry replaces an earlier one of the same name.
     */
    void addPatchFile(String zipFileName) throws IOException {
        File file = new File(zipFileName);
        RandomAccessFile raf = new RandomAccessFile(file, "r");
        try {
            readCentralDirectory(file, raf);
        } finally {
            raf.close();
        }
    }

    /**
     * Returns a descriptor on the zip file covering the entry's data, or null when the entry is
     * missing, compressed or can't be read. The caller closes the descriptor.
     */
    public AssetFileDescriptor getAssetFileDescriptor(String assetPath) {
        Entry entry = mEntries.get(assetPath);
        if (entry == null || entry.method != METHOD_STORED) {
            return null;
        }

        try {
            long dataOffset = dataOffset(entry);
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(entry.zipFile,
                    ParcelFileDescriptor.MODE_READ_ONLY);
            return new AssetFileDescriptor(pfd, dataOffset, entry.uncompressedSize);
        } catch (IOException e) {
            return null;
        }
    }

    private void readCentralDirectory(File file, RandomAccessFile raf) throws IOException {
        long fileLength = raf.length();
        if (fileLength < EOCD_SIZE) {
            throw new IOException("Not a zip file: " + file);
        }

        // The end record sits at the end of the file, followed only by its comment, so it is
        // searched for backwards through the last 22 + 65535 bytes.
        int tailLength = (int) Math.min(fileLength, EOCD_SIZE + MAX_COMMENT_SIZE);
        byte[] tail = new byte[tailLength];
        raf.seek(fileLength - tailLength);
        raf.readFully(tail);

        int eocd = -1;
        for (int i = tailLength - EOCD_SIZE; i >= 0; i--) {
            if (readInt(tail, i) == EOCD_SIGNATURE) {
                eocd = i;
                break;
            }
        }
        if (eocd < 0) {
            throw new IOException("No end of central directory record: " + file);
        }

        int entryCount = readShort(tail, eocd + 10);
        long directorySize = readInt(tail, eocd + 12) & 0xffffffffL;
        long directoryOffset = readInt(tail, eocd + 16) & 0xffffffffL;
        if (directoryOffset + directorySize > fileLength || directorySize > Integer.MAX_VALUE) {
            throw new IOException("Bad central directory: " + file);
        }

        byte[] directory = new byte[(int) directorySize];
        raf.seek(directoryOffset);
        raf.readFully(directory);

        int pos = 0;
        for (int i = 0; i < entryCount; i++) {
            if (pos + CENTRAL_HEADER_SIZE > directory.length || readInt(directory, pos) != CENTRAL_SIGNATURE) {
                throw new IOException("Bad central directory entry " + i + ": " + file);
            }

            int flags = readShort(directory, pos + 8);
            int nameLength = readShort(directory, pos + 28);
            int extraLength = readShort(directory, pos + 30);
            int commentLength = readShort(directory, pos + 32);
            if (pos + CENTRAL_HEADER_SIZE + nameLength > directory.length) {
                throw new IOException("Bad central directory entry " + i + ": " + file);
            }

            Entry entry = new Entry();
            entry.zipFile = file;
            entry.method = readShort(directory, pos + 10);
            entry.uncompressedSize = readInt(directory, pos + 24) & 0xffffffffL;
            entry.localHeaderOffset = readInt(directory, pos + 42) & 0xffffffffL;
            Charset charset = Charset.forName((flags & FLAG_UTF8) != 0 ? "UTF-8" : "ISO-8859-1");
            entry.name = new String(directory, pos + CENTRAL_HEADER_SIZE, nameLength, charset);
            mEntries.put(entry.name, entry);

            pos += CENTRAL_HEADER_SIZE + nameLength + extraLength + commentLength;
        }
    }

    /**
     * The data starts after the local header, whose name and extra field lengths may differ from
     * those in the central directory.
     */
    private static long dataOffset(Entry entry) throws IOException {
        byte[] header = new byte[LOCAL_HEADER_SIZE];
        RandomAccessFile raf = new RandomAccessFile(entry.zipFile, "r");
        try {
            raf.seek(entry.localHeaderOffset);
            raf.readFully(header);
        } finally {
            raf.close();
        }

        if (readInt(header, 0) != LOCAL_SIGNATURE) {
            throw new IOException("Bad local header for " + entry.name);
        }
        int nameLength = readShort(header, 26);
        int extraLength = readShort(header, 28);
        return entry.localHeaderOffset + LOCAL_HEADER_SIZE + nameLength + extraLength;
    }

    // Zip fields are little-endian.
    private static int readShort(byte[] b, int off) {
        return (b[off] & 0xff) | ((b[off + 1] & 0xff) << 8);
    }

    private static int readInt(byte[] b, int off) {
        return (b[off] & 0xff) | ((b[off + 1] & 0xff) << 8) | ((b[off + 2] & 0xff) << 16)
                | ((b[off + 3] & 0xff) << 24);
    }
}
