package eu.milaren.backoffice.api.model.permissions;

/**
 * Represents special permissions to control trading restrictions, e. g. short
 * selling.
 */
public enum TradingPermissionLevel implements PermissionLevel {
    /**
     * Declaration order fixes ordinal() and compareTo(), so reordering changes both.
     */
    None, Trade, Short
}
