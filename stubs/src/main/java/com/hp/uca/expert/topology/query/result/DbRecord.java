package com.hp.uca.expert.topology.query.result;

/**
 * Stand-in for the engine's topology query record. It names the topology entity a record refers to.
 */
public class DbRecord {

    private final String dbUniqueIdReference;

    /** Creates a record referring to the given unique id. */
    public DbRecord(String dbUniqueIdReference) { this.dbUniqueIdReference = dbUniqueIdReference; }

    /** Returns the unique id the record refers to. */
    public String getDbUniqueIdReference() { return dbUniqueIdReference; }
}
