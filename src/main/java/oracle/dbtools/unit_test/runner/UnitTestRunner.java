/*
 * A command-line entry point for running a unit test or suite against a database connection, with
 * results kept in a repository connection. runCommand now only prints a notice. processArgs reads
 * leading "-" flags into the package fields, and execute reads those fields: it opens the
 * repository, builds a Runner on the target database connection, turns a name into an id when
 * needed, and runs the test or suite. It then ends the process, printing status output according
 * to the log level.
 */
package oracle.dbtools.unit_test.runner;

import java.sql.Connection;

import oracle.dbtools.raptor.utils.Connections;
import oracle.dbtools.unit_test.UtAddin;
import oracle.dbtools.unit_test.UtRepositoryManager;
import oracle.dbtools.unit_test.testObjects.UtSuite;
import oracle.dbtools.unit_test.testObjects.UtTest;
import oracle.dbtools.unit_test.utils.UtUtils;
import oracle.ide.IdeRunner;
import oracle.ide.IdeStarter;

public class UnitTestRunner
extends IdeRunner {
  
  public UnitTestRunner() {}
  
  @Override
  public void runCommand(IdeStarter ideStarter)
  {System.err.println("UnitTestRunner is no longer active. Please use the ututil batch file or shell scripts locatated in the Sql developer bin directory.");}
  
  /**
   * These fields are filled by processArgs and read by execute, so processArgs must run first.
   */
  String repo=null;
  String db=null;
  String runable=null;
  String type=null;
  String log=null;
  
  /**
   * Reads options until it reaches the first argument that does not start with "-". Each
   * recognized flag takes the next argument as its value, even if that value starts with "-".
   * Unknown flags are skipped without a message.
   */
  public void processArgs(String[] args) throws Exception
  {
    int i=0;
    while (i < args.length
           && args[i].startsWith("-")) {
      String arg=args[i++];
      
      // The four run-selection flags each overwrite type and runable, so when several are given
      // the last one wins.
      if (arg.equals("-suiteId")) {
        type="suiteId";
        if (i < args.length) {
          runable=args[i++];
        } else {
          System.err.println(arg
                             + " requires a suite id");
        }
      }
      if (arg.equals("-testId")) {
        type="testId";
        if (i < args.length) {
          runable=args[i++];
        } else {
          System.err.println(arg
                             + " requires a test id");
        }
      }
      if (arg.equals("-testName")) {
        type="testName";
        if (i < args.length) {
          runable=args[i++];
        } else {
          System.err.println(arg
                             + " requires a test name");
        }
      }
      if (arg.equals("-suiteName")) {
        type="suiteName";
        if (i < args.length) {
          runable=args[i++];
        } else {
          System.err.println(arg
                             + " requires a suite name");
        }
      }
      if (arg.equals("-repo")) {
        if (i < args.length) {
          repo=args[i++];
        } else {
          System.err.println(arg
                             + " requires a connection name for the repository");
        }
      }
      if (arg.equals("-db")) {
        if (i < args.length) {
          db=args[i++];
        } else {
          System.err.println(arg
                             + " requires a connection name for DB to run test on");
        }
      }
      if (arg.equals("-log")) {
        if (i < args.length) {
          log=args[i++];
        } else {
          System.err.println(arg
                               + " no logging value was passed "
                               + "uNone");
          
        }
      }
    }
    // The -log option is not required; without repo, db and a test or suite to run, usage is
    // called, and it ends the process with status 1.
    if (repo == null
        || db == null
        || runable == null) {
      usage();
      System.exit(0);
    }
  }
   
  public static void usage()
  {    
    System.err.println("");
    System.err.println("RunUnitTest -testId <test id> -repo <connection name> -db <connection name> {-log <0=None,1=status,2=status/message>}");
    System.err.println("RunUnitTest -suiteId <suite id> -repo <connection name> -db <connection name> {-log <0=None,1=status,2=status/message>}");
    System.err.println("RunUnitTest -testName <test name> -repo <connection name> -db <connection name> {-log <0=None,1=status,2=status/message>}");
    System.err.println("RunUnitTest -suiteName <suite name> -repo <connection name> -db <connection name> {-log <0=None,1=status,2=status/message>}");
    System.err.println("");
    System.exit(1);
  }
  
  private void execute()
  {
    UtRepositoryManager repo_manager = UtAddin.getRepositoryManager();
    // The command-line connection names are qualified under the "IdeConnections" key before the
    // repository is opened.
    String qualified_repo_name = Connections.ConnectionKey.createConnectionKey("IdeConnections", repo).getQualifiedName();    
    
    StatusObject status = null;
    
    if (!repo_manager.openConnectionWithChecks(qualified_repo_name )) { 
      System.err.println("Unable to open repository");
      System.exit(1);
    }
    else { //Connection is open
      try { 
        // The target database connection is obtained separately from the repository connection,
        // and a null result stops the run with status 1.
        Connection c= UtUtils.getRunnerConnection(Connections.ConnectionKey.createConnectionKey("IdeConnections", db).getQualifiedName());
        if (c == null) {
          System.err.println("Unable to create runner");
          System.exit(1);
        }
        Runner runner = new Runner(c);
        
        if (type.equals("suiteId")) { 
          UtSuite suite = new UtSuite(runable);
          status = runner.executeSuiteCMD(suite, null, true, true);
        }
        else if ( type.equals("testId") ) {
          UtTest test = new UtTest(runable);
          status = runner.executeTestCMD(test, null, true, true );
        }
        else if ( type.equals("suiteName") ) {
          // A suite or test given by name is first turned into an id; if no id is found, the
          // process exits with status 1 before anything runs.
          String suite_id = UtUtils.getSuiteId(runable);
          if (suite_id == null) {
            System.err.println("Could not find suite unable to run.");
            System.exit(1);            
          }
          UtSuite suite = new UtSuite(suite_id);
          status = runner.executeSuiteCMD(suite, null, true, true);
        }
        else if ( type.equals("testName") ) {
          String test_id = UtUtils.getTestId(runable);
          if (test_id == null) {
            System.err.println("Could not find test unable to run.");
            System.exit(1);            
          }
          UtTest test = new UtTest(test_id);
          status = runner.executeTestCMD(test, null, true, true );
        }
      }
      finally {
        // Because this is in a finally block, the process also ends here when the run throws. Log
        // "0" or no log exits with status 0 and prints nothing; "2" prints status and message; "1"
        // prints only the status. Any other value leaves the block without exiting.
        if (log==null 
            || log.equals("0")) { System.exit(0); }
        
        if (log.equals("2")) {
          System.out.println(status.getStatus());
          System.out.println(status.getMessage());
          System.exit(0);
        }        
        else if (log.equals("1")) { System.out.println(status.getStatus()); 
          System.exit(0); }
      }
    }
  }
}
