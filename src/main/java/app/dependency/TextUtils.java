package app.dependency;

/**
 * An id of the form "groupId:artifactId:version".
 */
public class TextUtils {

    private String id;

    private TextUtils(String id) {
        this.id = id;
    }

    public static TextUtils maven(String groupId, String artifactId, String version) {
        return new TextUtils(groupId + ':' + artifactId + ':' + version);
    }

    /**
     * @return the parts of an id, split at ':'.
     */
    public static String[] split(String id) {
        // The limit -1 keeps trailing empty parts, so "a:b:" splits into three parts and the last
        // one is empty.
        return id.split(":", -1);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
