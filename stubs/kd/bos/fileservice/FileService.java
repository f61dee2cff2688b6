/* Stand-in for the kd.bos platform: opens a file by its path under kd.bos.attachment.dir. */
package kd.bos.fileservice;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import kd.bos.exception.KDBizException;

public class FileService {
    public InputStream getInputStream(String path) {
        try {
            return new FileInputStream(new File(System.getProperty("kd.bos.attachment.dir", "target/attachments"), path));
        } catch (FileNotFoundException e) {
            throw new KDBizException(e.getMessage());
        }
    }
}
