/*
 * Two feed permission levels, None and View, as a PermissionLevel.
 */
package eu.milaren.backoffice.api.model.permissions;

public enum FeedPermissionLevel implements PermissionLevel {
    None, View
}
