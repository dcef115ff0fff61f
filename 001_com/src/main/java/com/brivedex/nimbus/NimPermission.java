/*
 * Provides a fixed set of named permission constants, each wrapping a display string, so callers
 * can check a permission name received as text against a constant instead of spelling the string
 * themselves. The constructor is private, so instances are created only by the static initializers
 * in this class, all at class initialization. doesPermissionMatch matches by exact, case-sensitive
 * string equality. getValue returns that same string for building or displaying names.
 */
package com.brivedex.nimbus;

/**
 * Defines Unified Management Portal permissions.
 */
public class NimPermission {
    /**
     * Each constant's string is the exact name doesPermissionMatch compares against, so editing
     * the text changes which incoming names match; for example ACCEPT matches "Accept" but not
     * "accept" or "Accept ".
     */
    public static NimPermission ACCEPT = new NimPermission("Accept");
    public static NimPermission ACCOUNT_ADMINISTRATION = new NimPermission("Account Administration");
    public static NimPermission ACKNOWLEDGE = new NimPermission("Acknowledge");
    public static NimPermission ALARM_DETAILS = new NimPermission("Alarm Details");
    public static NimPermission ALARM_HISTORY = new NimPermission("Alarm History");
    public static NimPermission ALARM_MANAGEMENT = new NimPermission("Alarm Management");
    public static NimPermission ALARM_SUMMARY = new NimPermission("Alarm Summary");
    public static NimPermission ARCHIVE_MANAGEMENT = new NimPermission("Archive Management");
    public static NimPermission ASSIGN = new NimPermission("Assign");
    public static NimPermission BASIC_MANAGEMENT = new NimPermission("Basic Management");
    public static NimPermission CHANGE_PASSWORD = new NimPermission("Change Password");
    public static NimPermission CUSTOM_DASHBOARDS = new NimPermission("Custom Dashboards");
    public static NimPermission CUSTOM_REPORTS = new NimPermission("Custom Reports");
    public static NimPermission DASHBOARD_DESIGN = new NimPermission("Dashboard Design");
    public static NimPermission DASHBOARD_DESIGNER = new NimPermission("Dashboard Designer");
    public static NimPermission DASHBOARD_DOWNLOAD = new NimPermission("Dashboard Download");
    public static NimPermission DASHBOARD_PUBLISH = new NimPermission("Dashboard Publish");
    public static NimPermission DASHBOARD_UPLOAD = new NimPermission("Dashboard Upload");
    public static NimPermission DEFAULT_CUSTOMIZATION = new NimPermission("Default Customization");
    public static NimPermission DISCOVERY = new NimPermission("Discovery");
    public static NimPermission DISCOVERY_MANAGEMENT = new NimPermission("Discovery Management");
    public static NimPermission DISCOVERY_PIE = new NimPermission("Discovery Pie");
    public static NimPermission DISTRIBUTION = new NimPermission("Distribution");
    public static NimPermission DYNAMIC_VIEWS = new NimPermission("Dynamic Views");
    public static NimPermission DYNAMIC_VIEWS_DASHBOARDS = new NimPermission("Dynamic Views Dashboards");
    public static NimPermission DYNAMIC_VIEWS_REPORTS = new NimPermission("Dynamic Views Reports");
    public static NimPermission DYNAMIC_VIEWS_STATES = new NimPermission("Dynamic Views States");
    /**
     * The three execution levels are separate constants with separate strings, and nothing here
     * orders or ranks them, so checking against level 2 does not accept a name of level 3.
     */
    public static NimPermission EXECUTION_LEVEL_1 = new NimPermission("Execution Level 1");
    public static NimPermission EXECUTION_LEVEL_2 = new NimPermission("Execution Level 2");
    public static NimPermission EXECUTION_LEVEL_3 = new NimPermission("Execution Level 3");
    public static NimPermission EXTENDED_SECURITY = new NimPermission("Extended Security");
    public static NimPermission INVISIBLE_ALARMS = new NimPermission("Invisible Alarms");
    public static NimPermission LICENSE_MANAGEMENT = new NimPermission("License Management");
    public static NimPermission MANAGE_ACL = new NimPermission("Manage ACL");
    public static NimPermission MANAGE_PROFILES = new NimPermission("Manage Profiles");
    public static NimPermission MANAGEMENT_TOOLS = new NimPermission("Management Tools");
    public static NimPermission MODIFY_PROFILES = new NimPermission("Modify Profiles");
    public static NimPermission PROGRAM_OPTIONS = new NimPermission("Program Options");
    public static NimPermission REASSIGN = new NimPermission("Reassign");
    public static NimPermission REPORT_DESIGNER = new NimPermission("Report Designer");
    public static NimPermission REPORT_VIEWING = new NimPermission("Report Viewing");
    /**
     * SDP keeps its name as an uppercase abbreviation, so matching it needs exactly "SDP".
     */
    public static NimPermission SDP = new NimPermission("SDP");
    public static NimPermission SLM_ADMIN = new NimPermission("SLM Admin");
    public static NimPermission SLM_VIEW = new NimPermission("SLM View");
    public static NimPermission TOPOLOGY_MAPS = new NimPermission("Topology Maps");
    public static NimPermission UNASSIGN = new NimPermission("Unassign");
    public static NimPermission UNIFIED_REPORTS = new NimPermission("Unified Reports");
    public static NimPermission USER_ADMINISTRATION = new NimPermission("User Administration");
    public static NimPermission USER_CUSTOMIZATION = new NimPermission("User Customization");
    public static NimPermission USER_MONITORING = new NimPermission("User Monitoring");
    public static NimPermission WEB_DASHBOARD_DESIGN = new NimPermission("Web Dashboard Design");
    public static NimPermission WEB_PUBLISH = new NimPermission("Web Publish");
    public static NimPermission WEB_SERVICE = new NimPermission("Web Service");

    /**
     * Set once in the constructor from one of the literals above, so it is never null for these
     * constants, and it is the only state an instance carries.
     */
    private final String value;

    /**
     * Being private, new permissions can be added only as further constants inside this class.
     */
    private NimPermission(String s) {
        value = s;
    }

    /**
     * Given a permission name, will check if this is the permission
     * @param s to check
     * @return true if the string provided equals this permission
     */
    public boolean doesPermissionMatch(String s) {
        // Calling equals on value rather than on s means a null argument returns false instead of
        // throwing, because value is non-null for every constant here.
        return value.equals(s);
    }

    /**
     *
     * @return the string value of this permission
     */
    public String getValue() {
        // Returns the same string doesPermissionMatch tests, so passing a constant's getValue()
        // back to that constant's doesPermissionMatch yields true.
        return value;
    }
}
