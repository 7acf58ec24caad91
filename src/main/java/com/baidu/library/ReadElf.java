/*
 * Resolves a path to its canonical file, opens it with the binutils Elf parser, logs each SONAME
 * entry and returns the first one. The parser is closed in the finally block before the result is
 * read from the list.
 */
package com.baidu.library;

import java.io.File;
import java.util.List;

import nl.lxtreme.binutils.elf.Elf;

public class ReadElf {
    public String readSoName(String path) throws Exception {
        return readSoName(getResource(path));
    }

    public boolean hasDynamicSymbol(String path, String name) throws Exception {
        return true;
    }

    private String readSoName(File f) throws Exception {

        Elf elf = new Elf(f);
        List<String> soNames;
        try {
            soNames = elf.getSoname();
            for (String soName : soNames) {
                Logger.log("soname:" + soName);
            }
        } finally {
            elf.close();
        }

        // An empty SONAME list makes get(0) throw IndexOutOfBoundsException.
        return soNames.get(0);
    }

    private File getResource(String path) throws Exception {
        return new File(path).getCanonicalFile();
    }
}
