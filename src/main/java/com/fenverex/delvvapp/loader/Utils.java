package com.fenverex.delvvapp.loader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Utils {
    /** Copies everything left in is to os; closes neither. */
    public static void CopyStream(InputStream is, OutputStream os) throws IOException {
        byte[] bytes = new byte[1024];
        int count;
        while ((count = is.read(bytes, 0, bytes.length)) != -1)
            os.write(bytes, 0, count);
    }
}
