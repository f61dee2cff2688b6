/* Stand-in for the kd.bos platform: localized texts; the stand-in gives the text as written. */
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String key, String project, Object... params) {
        return text;
    }
}
