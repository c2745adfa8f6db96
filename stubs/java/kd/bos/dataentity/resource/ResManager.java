// Stand-in for the host's resource manager: user texts come back as given.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String key, String project, Object... args) {
        // Key, project and args are ignored here; the host loads the text for the key.
        return text;
    }
}
