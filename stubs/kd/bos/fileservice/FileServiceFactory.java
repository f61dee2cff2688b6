package kd.bos.fileservice;

/** Stand-in for the kd.bos platform: the attachment file service. */
public class FileServiceFactory {
    public static FileService getAttachmentFileService() {
        return new FileService();
    }
}
