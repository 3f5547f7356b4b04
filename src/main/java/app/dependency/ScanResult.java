/*
 * A mutable record of one scanned file: its identity and path, size and time, content details,
 * SHA-1, an error message, a list of ids and a map of the Java type hashes. The collections are
 * owned and handed out live.
 */
package app.dependency;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * One scanned file.
 */
public class ScanResult {

    private String id;
    private String path;
    private String nameSha1;
    private String noPathReason;
    /**
     * A boxed Long, so getSize returns null until setSize has been called.
     */
    private Long size;
    private long lastModified;
    private boolean dependency;
    private ContentType contentType;
    private String content;
    private String sha1;
    private String error;
    /**
     * Filled in call order by addId, and duplicates are kept.
     */
    private final List<TextUtils> ids = new ArrayList<>();
    /**
     * An EnumMap iterates in HashType declaration order, which gives a stable output order.
     */
    private final Map<HashType, List<String>> hashes = new EnumMap<>(HashType.class);

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getNameSha1() {
        return nameSha1;
    }

    public void setNameSha1(String nameSha1) {
        this.nameSha1 = nameSha1;
    }

    public String getNoPathReason() {
        return noPathReason;
    }

    public void setNoPathReason(String noPathReason) {
        this.noPathReason = noPathReason;
    }

    public Long getSize() {
        return size;
    }

    /**
     * The long is autoboxed into the Long field.
     */
    public void setSize(long size) {
        this.size = size;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public boolean isDependency() {
        return dependency;
    }

    public void setDependency(boolean dependency) {
        this.dependency = dependency;
    }

    public ContentType getContentType() {
        return contentType;
    }

    public void setContentType(ContentType contentType) {
        this.contentType = contentType;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getSha1() {
        return sha1;
    }

    public void setSha1(String sha1) {
        this.sha1 = sha1;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public List<TextUtils> getIds() {
        return ids;
    }

    public void addId(TextUtils id) {
        this.ids.add(id);
    }

    /**
     * @return the Java type hashes of a class file, by their type.
     */
    public Map<HashType, List<String>> getHashes() {
        // The live map. ResultUtils.applyMetadata puts every non-CONTENT hash list here, and the
        // CONTENT hash goes to sha1 instead.
        return hashes;
    }
}
