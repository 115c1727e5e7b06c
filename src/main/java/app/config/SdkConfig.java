/*
 * Keeps one process-wide DeviceConfig that callers set and read through the shared instance;
 * ScanReceiver copies it once when it is constructed, so it has to be set before that receiver is
 * created.
 */
package app.config;

import app.scale.receiver.DeviceConfig;

/**
 * 配置类：负责保存SDK全局配置
 */
public class SdkConfig {
    public DeviceConfig config;
    // 内部类在初始化的时候不会实例化
    public static class Holder {
        /**
         * Created when Holder is first initialized, which the first getInstance call triggers; the
         * public constructor still lets other instances exist apart from this one.
         */
        public static SdkConfig instance = new SdkConfig();
        public static SdkConfig getInstance(){
            return instance;
        }
    }

    public static SdkConfig getInstance(){
        return Holder.getInstance();
    }

    public SdkConfig(){
        super();
    }

    /**
     * SDK全局配置信息
     *
     * @param config 配置
     */
    public void setConfig(DeviceConfig config) {
        this.config = config;
    }

    /**
     * 获取SDK全局配置信息
     *
     * @return 配置
     */
    public DeviceConfig getConfig() {
        return this.config;
    }
}
