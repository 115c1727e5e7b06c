/*
 * Plain container for a firmware binary with its name and integer version; none of the fields is
 * checked.
 */
package app.scale.bean;

/**
 * 描述：固件数据
 */
public class FirmwareData {

    /**
     * 固件版本数字，整型
     */
    public int version = -1;
    /**
     * 固件名称
     */
    public String name;
    /**
     * 固件二进制数据
     */
    public byte[] data;

    public FirmwareData() {
    }

    //======== Getter ========

    public byte[] getData() {
        return data;
    }

    /**
     * Returns -1 when setVersion was never called, since -1 is the field's starting value.
     */
    public int getVersion() {
        return version;
    }

    public String getName() {
        return name;
    }

    //======== Setter ========
    public void setData(byte[] data) {
        // Stores the given array reference as is, so later changes to the caller's array show
        // through getData.
        this.data = data;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setName(String name) {
        this.name = name;
    }
}
