/*
 * Declares callbacks for a repository opening under an alias name and for its closing.
 */
package oracle.dbtools.unit_test;

public interface UtRepositoryStateListener
{
    public void repositoryOpened(String aliasName);

    public void repositoryClosed();
}
