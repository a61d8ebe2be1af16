/* Stand-in for the host platform (not the platform itself): the hook that decodes an uploaded import file; the
 * stand-in's file store keeps files as they were uploaded, so the stream is the file. */
package kd.bos.service.attachment.extend.importdata;

import java.io.InputStream;

public class FileImportExtension {
    public InputStream decode(String url, InputStream in) {
        return in;
    }
}
