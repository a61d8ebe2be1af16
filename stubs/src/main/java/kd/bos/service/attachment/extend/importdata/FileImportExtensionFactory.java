/* Stand-in for the host platform (not the platform itself): gives the import file decoding hook. */
package kd.bos.service.attachment.extend.importdata;

public class FileImportExtensionFactory {
    private static final FileImportExtension EXTENSION = new FileImportExtension();

    public static FileImportExtension getFileImportExtension() {
        return EXTENSION;
    }
}
