/*
 * Stand-in for androidx.room.EmptyResultSetException of room-rxjava2: that artifact is not served
 * by any registry at the needed version (2.2.3, the pom's Room), so only this exception, which the generated DAO
 * code throws for an empty Single query, is written here.
 */
package androidx.room;

public class EmptyResultSetException extends RuntimeException {

    public EmptyResultSetException(String message) {
        super(message);
    }
}
