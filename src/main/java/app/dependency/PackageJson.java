package app.dependency;

import com.google.gson.annotations.SerializedName;

/**
 * Gson binding for the only keys kept from package.json, and any other key is dropped on read.
 * Object fields accept any JSON type without a parse error.
 */
public class PackageJson {

    @SerializedName("name")
    private Object name;
    @SerializedName("version")
    private Object version;
    @SerializedName("private")
    private Object privateFlag;
    @SerializedName("dependencies")
    private Object dependencies;

    /**
     * @return The name
     */
    public Object getName() {
        return name;
    }

    /**
     * @param name The name
     */
    public void setName(Object name) {
        this.name = name;
    }

    /**
     * @return The version
     */
    public Object getVersion() {
        return version;
    }

    /**
     * @param version The version
     */
    public void setVersion(Object version) {
        this.version = version;
    }

    /**
     * @return The privateFlag
     */
    public Object getPrivateFlag() {
        return privateFlag;
    }

    /**
     * @param privateFlag The privateFlag
     */
    public void setPrivateFlag(Object privateFlag) {
        this.privateFlag = privateFlag;
    }

    /**
     * @return The dependencies
     */
    public Object getDependencies() {
        return dependencies;
    }

    /**
     * @param dependencies The dependencies
     */
    public void setDependencies(Object dependencies) {
        this.dependencies = dependencies;
    }
}
