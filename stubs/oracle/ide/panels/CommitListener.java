/* Stand-in for the host IDE's commit listener of wizard pages (written from this project's callers). */
package oracle.ide.panels;

/** On Finish: checkCommit on every listener (may veto), then commit; on Cancel: cancel. */
public interface CommitListener {
    void checkCommit(ApplyEvent event) throws TraversalException;

    void commit(ApplyEvent event);

    void rollback(ApplyEvent event);

    void cancel(ApplyEvent event);
}
