/* Stand-in for the host platform (not the platform itself): the file store: a url is a path under the folder
 * of the system property fi.file.dir (default the working folder), or an absolute path. */
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

public class FileService {
    public InputStream getInputStream(String url) throws IOException {
        return Files.newInputStream(Path.of(System.getProperty("fi.file.dir", ".")).resolve(url));
    }
}
