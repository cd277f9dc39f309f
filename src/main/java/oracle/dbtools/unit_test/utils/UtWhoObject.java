package oracle.dbtools.unit_test.utils;

/**
 * The who columns of a repository row: created on/by, updated on/by.
 */
public class UtWhoObject {
    private final String _createdOn;
    private final String _createdBy;
    private final String _updatedOn;
    private final String _updatedBy;

    /**
     * Values are kept as given, as strings; nothing here parses or checks them, and nulls are
     * accepted.
     */
    public UtWhoObject(String createdOn, String createdBy, String updatedOn, String updatedBy) {
        _createdOn = createdOn;
        _createdBy = createdBy;
        _updatedOn = updatedOn;
        _updatedBy = updatedBy;
    }
}
