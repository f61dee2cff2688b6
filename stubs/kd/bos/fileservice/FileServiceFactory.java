/* Stand-in for the kd.bos platform: the attachment file service. */
package kd.bos.fileservice;

public class FileServiceFactory {
    public static FileService getAttachmentFileService() {
        return new FileService();
    }
}
