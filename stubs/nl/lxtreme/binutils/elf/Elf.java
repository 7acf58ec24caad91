/*
 * Stand-in for java-binutils' ELF reader, which no registry serves: only what ReadElf calls.
 * It reads the DT_SONAME entries of an ELF file's dynamic section, for 32- and 64-bit files in
 * either byte order.
 */
package nl.lxtreme.binutils.elf;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class Elf implements Closeable {
    private static final int SHT_DYNAMIC = 6;
    private static final long DT_NULL = 0;
    private static final long DT_SONAME = 14;

    private final RandomAccessFile file;
    private final ByteBuffer data;
    private final boolean is64;

    public Elf(File f) throws IOException {
        file = new RandomAccessFile(f, "r");
        byte[] bytes = new byte[(int) file.length()];
        file.readFully(bytes);
        data = ByteBuffer.wrap(bytes);
        if (bytes.length < 52 || data.getInt(0) != 0x7f454c46) {
            file.close();
            throw new IOException("not an ELF file: " + f);
        }
        is64 = bytes[4] == 2;
        data.order(bytes[5] == 2 ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
    }

    public List<String> getSoname() throws IOException {
        List<String> sonames = new ArrayList<String>();
        long shoff = word(is64 ? 0x28 : 0x20);
        int shentsize = data.getShort(is64 ? 0x3A : 0x2E) & 0xffff;
        int shnum = data.getShort(is64 ? 0x3C : 0x30) & 0xffff;
        for (int i = 0; i < shnum; i++) {
            int section = (int) (shoff + (long) i * shentsize);
            if (data.getInt(section + 4) != SHT_DYNAMIC) {
                continue;
            }
            int offset = (int) word(section + (is64 ? 0x18 : 0x10));
            int size = (int) word(section + (is64 ? 0x20 : 0x14));
            int link = data.getInt(section + (is64 ? 0x28 : 0x18));
            int strings = (int) word((int) (shoff + (long) link * shentsize) + (is64 ? 0x18 : 0x10));
            int entrySize = is64 ? 16 : 8;
            for (int entry = offset; entry + entrySize <= offset + size; entry += entrySize) {
                long tag = word(entry);
                if (tag == DT_NULL) {
                    break;
                }
                if (tag == DT_SONAME) {
                    sonames.add(string(strings + (int) word(entry + entrySize / 2)));
                }
            }
        }
        return sonames;
    }

    public void close() throws IOException {
        file.close();
    }

    /** An address-sized field: 8 bytes in a 64-bit file, 4 unsigned bytes in a 32-bit one. */
    private long word(int offset) {
        return is64 ? data.getLong(offset) : data.getInt(offset) & 0xffffffffL;
    }

    private String string(int offset) throws IOException {
        int end = offset;
        while (data.get(end) != 0) {
            end++;
        }
        return new String(data.array(), offset, end - offset, "UTF-8");
    }
}
