package com.pelvaro.client.module.vd.cdm;

import java.io.File;
import java.io.RandomAccessFile;

class OpenFile
{

    /**
     * Pairs the caller-chosen index with the File and its RandomAccessFile. This class neither
     * opens nor closes raf.
     */
    int index;
    File file;
    RandomAccessFile raf;

    /**
     * Create an OpenFile representation with application specific index,
     * filesystem abstraction, and java File operator.
     *
     * @param index  Application specified index.
     * @param file  Abstract filesystem representation.
     * @param raf  Actual access class used.
     */
    public OpenFile(int index, File file, RandomAccessFile raf)
    {
        this.index = index;
        this.file = file;
        this.raf = raf;
    }
}
