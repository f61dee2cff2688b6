/* Stand-in for the kd.bos platform: keeps a temp file in kd.bos.tempfile.dir, named in its url. */
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import kd.bos.exception.KDBizException;

public class TempFileCache {
    public String saveAsUrl(String name, InputStream in, int timeout) {
        try {
            Path folder = Files.createDirectories(Path.of(System.getProperty("kd.bos.tempfile.dir", "target/tempfiles")));
            Files.copy(in, folder.resolve(name), StandardCopyOption.REPLACE_EXISTING);
            return "tempfile/download.do?name=" + name;
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }
}
