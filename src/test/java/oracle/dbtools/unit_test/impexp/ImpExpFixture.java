package oracle.dbtools.unit_test.impexp;

import static oracle.dbtools.unit_test.UtTestSupport.REPO;
import static oracle.dbtools.unit_test.UtTestSupport.qualified;

import java.awt.Window;
import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import javax.swing.JFileChooser;

import oracle.dbtools.unit_test.UtTestSupport;
import oracle.dbtools.unit_test.codehook.ICodeHook;
import oracle.dbtools.unit_test.editor.DynamicValueQuery;
import oracle.dbtools.unit_test.process_validation.IValidation;
import oracle.dbtools.unit_test.process_validation.QueryReturningRows;
import oracle.dbtools.unit_test.startup.IStartup;
import oracle.dbtools.unit_test.startup.PlSqlStartup;
import oracle.dbtools.unit_test.teardown.ITeardown;
import oracle.dbtools.unit_test.teardown.PlSqlTeardown;
import oracle.dbtools.unit_test.testObjects.UtLibraryItem;
import oracle.dbtools.unit_test.testObjects.UtLibraryRef;
import oracle.dbtools.unit_test.testObjects.UtSuite;
import oracle.dbtools.unit_test.testObjects.UtTest;
import oracle.dbtools.unit_test.testObjects.UtTestImpl;
import oracle.dbtools.unit_test.testObjects.UtTestImplArgs;

/**
 * Shared steps of the import/export tests: a repository holding one library item of each kind,
 * a test using them (plus an inline startup), and suites S_INNER (the test) and S_OUTER (the test,
 * S_INNER and a library startup), all saved through the project's own classes; file-chooser
 * answers, and the dialogs and files the jobs give.
 */
final class ImpExpFixture {
    /**
     * Set by objects() to the library ids of LIB_START and LIB_TEAR.
     */
    static String startupId;
    static String teardownId;

    private ImpExpFixture() {
    }

    /** Builds the objects above in the current repository (UtTestSupport.REPO). */
    static void objects() throws Exception {
        UtTestSupport.sql(UtTestSupport.ADMIN, "create or replace function UT_REPO.UT_TWICE (P_N in number)"
            + " return number is begin return P_N * 2; end;");
        UtLibraryRef start = lib(new PlSqlStartup(), "startup", "LIB_START", "delete from UT_REPO.T_X");
        UtLibraryRef tear = lib(new PlSqlTeardown(), "teardown", "LIB_TEAR", "delete from UT_REPO.T_Y");
        UtLibraryRef rows = lib(new QueryReturningRows(), "validation", "LIB_ROWS", "select 1 from dual");
        UtLibraryRef dvq = lib(new DynamicValueQuery(), "dvq", "LIB_DVQ", "select 3 as P_N from dual");
        startupId = start.getLibId();
        teardownId = tear.getLibId();

        UtTest test = new UtTest("T_TWICE", "UT_TWICE", null, "FUNCTION", REPO, null, qualified(REPO));
        test.createTestImpl("I1", null, null);
        UtTestImpl impl = test.getImpl("I1");
        for (UtTestImplArgs arg : impl.getParameters().values()) {
            // The argument without a name is the return value, and 6 = UT_TWICE(3).
            if (arg.getName() == null) {
                arg.setResult("6");
            } else {
                arg.setInput("3");
            }
        }
        // The first startup refers to LIB_START. The second is inline, with no library reference.
        test.setStartupCodeHooks(List.of((IStartup) hook(new PlSqlStartup(), "startup", "x", start),
            (IStartup) hook(new PlSqlStartup(), "startup", "delete from UT_REPO.T_Z", null)));
        test.setTeardownCodeHooks(List.of((ITeardown) hook(new PlSqlTeardown(), "teardown", "x", tear)));
        impl.setValidationCodeHooks(List.of((IValidation) hook(new QueryReturningRows(), "validation", "x", rows)));
        impl.setDynamicQueryLibRef(dvq);
        test.save(true);

        UtSuite inner = UtTestSupport.newSuite("S_INNER");
        inner.addItem(inner.new SuiteItem(test.getId(), null, true, false));
        inner.save(true);
        UtSuite outer = UtTestSupport.newSuite("S_OUTER");
        outer.setStartupCodeHooks(List.of((IStartup) hook(new PlSqlStartup(), "startup", "x", start)));
        outer.addItem(outer.new SuiteItem(test.getId(), null, false, true));
        // With no test id and the sid of S_INNER, this item nests the inner suite.
        outer.addItem(outer.new SuiteItem(null, inner.getSid(), true, true));
        outer.save(true);
    }

    private static ICodeHook hook(ICodeHook hook, String root, String code, UtLibraryRef ref) {
        // CDATA keeps the code text literal. Code containing "]]>" would end the section early.
        hook.loadFromXml("<" + root + "><code><![CDATA[" + code + "]]></code></" + root + ">");
        hook.setLibraryRef(ref);
        return hook;
    }

    private static UtLibraryRef lib(ICodeHook hook, String root, String name, String code) throws Exception {
        // A fresh random id for each item, so repeated runs don't collide.
        UtLibraryRef ref = new UtLibraryRef(UUID.randomUUID().toString(), name);
        new UtLibraryItem(ref, hook.getClass().getName(), hook(hook, root, code, null).getXml()).save();
        return ref;
    }

    /** The suite S_OUTER of the current repository with all it refers to, as ExportManager writes it. */
    static String exportOuter() {
        StringWriter w = new StringWriter();
        ExportManager m = new ExportManager(w);
        m.exportSuite("S_OUTER");
        // Closed before the writer is read, so whatever is written on close is included.
        m.close();
        return w.toString();
    }

    /** Answers a file chooser by choosing the file. */
    static Consumer<Window> choose(File file) {
        return w -> {
            JFileChooser fc = UtTestSupport.find(w, JFileChooser.class, c -> true);
            fc.setSelectedFile(file);
            fc.approveSelection();
        };
    }

    /** Waits for the next dialog text the robot saw (from index on) that starts with the prefix. */
    static String seen(int from, String prefix) throws Exception {
        // Null means keep waiting. The first text seen since the index that contains the prefix is
        // returned.
        return UtTestSupport.waitFor("a dialog " + prefix,
            () -> UtTestSupport.seenSince(from).stream().filter(s -> s.contains(prefix)).findFirst().orElse(null));
    }

    /** The file's text once it is written. */
    static String read(File file) throws Exception {
        // A non-empty file ending in ">\n" counts as fully written. Until then the result is null
        // and the wait goes on.
        return UtTestSupport.waitFor(file.getName(), () -> file.length() > 0
            && Files.readString(file.toPath()).endsWith(">\n") ? Files.readString(file.toPath()) : null);
    }
}
