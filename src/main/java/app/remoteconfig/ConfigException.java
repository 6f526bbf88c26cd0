/*
 * A checked error that carries a machine code, a user-facing message and a diagnostic tag. The
 * diagnostic is never null, and invalid() builds the UPDATE_CONFIG_INVALID case.
 */
package app.remoteconfig;

public final class ConfigException extends Exception {
    public final String code;
    public final String diagnostic;

    public ConfigException(String code, String error, String diagnostic) {
        super(error);
        this.code = code;
        this.diagnostic = diagnostic == null ? "" : diagnostic;
    }

    public static ConfigException invalid(String diagnostic) {
        return new ConfigException(
                "UPDATE_CONFIG_INVALID", "更新配置无效", diagnostic);
    }
}
