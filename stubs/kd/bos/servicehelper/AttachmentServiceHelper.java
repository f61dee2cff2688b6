/*
 * Stand-in for the kd.bos platform: the attachments of a form's record are the files in
 * kd.bos.attachment.dir/formId/pk/panelKey, in name order.
 */
package kd.bos.servicehelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;

/**
 * Each attachment map holds only "url", unlike the platform's, which also carries fields such as
 * name and size; a missing folder gives an empty list.
 */
public class AttachmentServiceHelper {

    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        String folder = formId + "/" + pkId + "/" + attachKey;
        File[] files = new File(System.getProperty("kd.bos.attachment.dir", "target/attachments"), folder).listFiles();
        List<Map<String, Object>> attachments = new ArrayList<>();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                Map<String, Object> attachment = new HashMap<>();
                attachment.put("url", RequestContext.get().getClientFullContextPath() + "attachment/download.do?path="
                        + folder + "/" + file.getName() + "&kdedcba=" + file.lastModified());
                attachments.add(attachment);
            }
        }
        return attachments;
    }
}
