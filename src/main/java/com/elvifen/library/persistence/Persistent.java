package com.elvifen.library.persistence;

import java.sql.SQLException;

/**
 * Interface to indicate that an object is capable of persisting to the database.
 */
public interface Persistent {

    /**
     * Writes this object to the database; failures surface as SQLException.
     */
    public void persist() throws SQLException;

    public boolean shouldPostConstruct();

    public void postConstruct();

}
