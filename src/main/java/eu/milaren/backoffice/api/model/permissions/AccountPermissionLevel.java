/*
 * Turns an account-access setting string into one of four levels through fromString; any other
 * string is rejected with an exception.
 */
package eu.milaren.backoffice.api.model.permissions;

/**
 * Represents special permissions to control trading restrictions, e. g. order
 * placement and close orders.
 */
public enum AccountPermissionLevel implements PermissionLevel {
    None, ReadOnly, CloseOnly, Full;

    /**
     * Matching is exact and case-sensitive: "close_only" gives CloseOnly, while "Close_Only"
     * throws IllegalArgumentException. A null argument throws NullPointerException from the switch
     * itself.
     */
    public static AccountPermissionLevel fromString(String settings) {
        switch (settings) {
            case "blocked":
                return AccountPermissionLevel.None;
            case "read_only":
                return AccountPermissionLevel.ReadOnly;
            case "close_only":
                return AccountPermissionLevel.CloseOnly;
            case "full_access":
                return AccountPermissionLevel.Full;
        }
        throw new IllegalArgumentException("Unknown permission level: " + settings);
    }
}
