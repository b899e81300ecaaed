package app.analytics.util;

/**
 * 配置提供者：每次读取时给出当前配置
 */
public interface ConfigProvider<T> {
    T get();
}
