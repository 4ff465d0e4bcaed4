package zalmeno.crypto.gui.facade;

/**
 * This Enumeration represent the different status that a Facade can have.
 */
public enum StatusLevel {
    /**
     * Declaration order sets ordinal() and compareTo.
     */
    SUCCESS, WARNING, ERROR, NONE;
}
