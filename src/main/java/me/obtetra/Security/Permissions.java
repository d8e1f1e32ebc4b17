/*
 * Holds the permission node strings the plugin checks. For example, a player with the
 * require-secure-mode node has secure mode switched on when their account loads.
 */
package me.obtetra.Security;

public class Permissions {
    public static final String admin = "security.admin";
    public static final String changePassword = "security.changepassword";
    public static final String changeMode = "security.changemode";
    public static final String changeEmail = "security.changeemail";
    public static final String requirePassword = "security.requirepassword";
    public static final String requireSecureMode = "security.requiresecuremode";
    public static final String requireRecoveryEmail = "security.requirerecoveryemail";
}
