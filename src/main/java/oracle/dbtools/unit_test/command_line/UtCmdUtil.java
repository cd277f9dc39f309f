/*
 * Runs unit test repository commands from the command line inside an IDE runner, with no user
 * interface. runCommand sets up NLS lookup and console logging, then execute reads the command and
 * object type and dispatches. Run, export and import share one flow: loadArgs fills the argument
 * fields, openRepo opens the -repo connection, and branchExecute calls the matching execute
 * method, which reads those fields. Install takes its own positional arguments, creates or reuses
 * a SYSDBA connection, builds the repository user and roles from the SQL templates below, and
 * installs the repository. Failures call System.exit(1), and runCommand exits 0 after a normal
 * return.
 */
package oracle.dbtools.unit_test.command_line;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import oracle.dbtools.db.DBUtil;
import oracle.dbtools.raptor.navigator.xml.ConnectionTypeDetails;
import oracle.dbtools.raptor.nls.DefaultNLSProvider;
import oracle.dbtools.raptor.nls.INLSSupplier;
import oracle.dbtools.raptor.nls.NLSProvider;
import oracle.dbtools.raptor.scriptrunner.utils.ScriptUtils;
import oracle.dbtools.raptor.standalone.connection.ConnectionUtils;
import oracle.dbtools.raptor.utils.Connections;
import oracle.dbtools.unit_test.UtAddin;
import oracle.dbtools.unit_test.UtAddinArb;
import oracle.dbtools.unit_test.UtRepositoryManager;
import oracle.dbtools.unit_test.impexp.ExportManager;
import oracle.dbtools.unit_test.impexp.ImportManager;
import oracle.dbtools.unit_test.repository.RepositoryManager;
import oracle.dbtools.unit_test.runner.Runner;
import oracle.dbtools.unit_test.runner.StatusObject;
import oracle.dbtools.unit_test.testObjects.UtSuite;
import oracle.dbtools.unit_test.testObjects.UtTest;
import oracle.dbtools.unit_test.utils.UtUtils;
import oracle.ide.Ide;
import oracle.ide.IdeRunner;
import oracle.ide.IdeStarter;
import oracle.ide.util.IdeUtil;
import oracle.javatools.db.DBException;
import oracle.jdeveloper.db.DatabaseConnectionStores;
import oracle.jdeveloper.db.DatabaseConnections;

/** 
 * Utilities to run tests in a command line mode
 * without starting the UI.
 */
public class UtCmdUtil
  extends IdeRunner
{
  /**
   * Used by warn and severe. When runCommand adds its console handler it also sets the parent
   * oracle.dbtools.unit_test logger to SEVERE, which this logger inherits unless a level is
   * configured for it, so warn records are then filtered out.
   */
  protected static final Logger LOGGER = Logger.getLogger( UtCmdUtil.class.getName() );
  
  /**
   * Log a warning message.
   * 
   * @param t
   */
  protected static void warn(final Throwable t)
  {
    // The message pairs the exception text with its top stack frame, for example "boom -
    // pkg.Cls.m(Cls.java:10)". The full throwable is passed as well, so handlers that print stack
    // traces still get one.
    final String msg =  t.getMessage()+" - "+t.getStackTrace()[0].toString();
    LOGGER.log(Level.WARNING, msg, t);
  }

  /**
   * Log a severe message.
   * 
   * @param t
   */
  protected static void severe(final Throwable t)
  {
    // Same message format as warn, but logged at SEVERE so it passes the SEVERE level that
    // runCommand may set.
    final String msg =  t.getMessage()+" - "+t.getStackTrace()[0].toString();
    LOGGER.log(Level.SEVERE, msg, t);
  }


  /**
   * Argument - command.
   */
  String _command = null;
  
  /**
   * Argument - id.
   */
  String _id = null;
  
  /**
   * Argument - name.
   */
  String _name = null;
  
  /**
   * Argument - repository.
   */
  String _repo = null;
  
  /**
   * Argument - database.
   */
  String _db = null;
  
  /**
   * Argument - log options.
   */
  String _log = null;
  
  /**
   * Argument - file name.
   */
  String _file = null;
  
  /**
   * Argument - object type.
   */
  String _type = null;
    
  /**
   * Argument - return id.
   */
  String _return = null;
  
  /**
   * Placeholder replaced with String.replace in the SQL templates. For example, USERCHECK with
   * UT_REPOS becomes "SELECT COUNT(*) FROM ALL_USERS WHERE USERNAME = UPPER('UT_REPOS')".
   */
  public static final String USERNAME = "<USERNAME>";
  /**
   * Appears only in UTREPOSUSER, where it is replaced by the generated password wrapped in double
   * quotes.
   */
  public static final String PASSWORD = "<PASSWORD>";

  /**
   * Yields a single count. executeInstall compares the column text with "1" to decide whether the
   * user already exists.
   */
  public static final String USERCHECK = "SELECT COUNT(*) FROM ALL_USERS WHERE USERNAME = UPPER('"
    +USERNAME+"')";

  /**
   * Runs as one script of semicolon-separated statements. It is used only when no repository name
   * was given and the default user exists, so the user and both roles are dropped and then
   * recreated further down.
   */
  public static final String UTREPOSDROP = "DROP USER "+ USERNAME +" CASCADE; " +
    "DROP ROLE UT_REPO_ADMINISTRATOR; " +
    "DROP ROLE UT_REPO_USER";

  /**
   * In executeInstall USERNAME gets the repository name and PASSWORD a generated, quoted password,
   * which is saved with the repository connection.
   */
  public static final String UTREPOSUSER =
    "CREATE USER "+ USERNAME +" IDENTIFIED BY " + PASSWORD + ";" +
    "GRANT CREATE SESSION,RESOURCE,CONNECT,CREATE VIEW TO "+ USERNAME + ";";

  /**
   * Reused for role names rather than users: the placeholder is replaced by UT_REPO_USER or by
   * UT_REPO_ADMINISTRATOR.
   */
  public static final String ROLECHECK = "SELECT COUNT(*) FROM DBA_ROLES WHERE ROLE = UPPER('"
    +USERNAME+"')";

  /**
   * Executed only when the role check finds a role missing, and it creates both roles in one
   * script.
   */
  public static final String UTREPOSROLE =
    "CREATE ROLE UT_REPO_ADMINISTRATOR;" +
      "GRANT " +
        "CREATE PUBLIC SYNONYM," +
        "DROP PUBLIC SYNONYM" +
        " TO UT_REPO_ADMINISTRATOR;" +
    "CREATE ROLE UT_REPO_USER;";

  /**
   * Executed on every install, whether or not the user and roles were just created. It grants
   * dictionary reads and DBMS_LOCK to the repository user and both roles, then chains UT_REPO_USER
   * into UT_REPO_ADMINISTRATOR and that role into the user.
   */
  public static final String UTREPOSPERMS =
    "GRANT SELECT ON DBA_ROLES TO "+ USERNAME + ";" +
    "GRANT SELECT ON DBA_ROLE_PRIVS TO "+ USERNAME + ";" +
    "GRANT SELECT ON DBA_TAB_PRIVS TO "+ USERNAME + ";" +
    "GRANT EXECUTE ON DBMS_LOCK TO "+ USERNAME + ";" +

    "GRANT SELECT ON DBA_ROLE_PRIVS TO UT_REPO_USER;" +
    "GRANT SELECT ON DBA_ROLE_PRIVS TO UT_REPO_ADMINISTRATOR;" +
    "GRANT SELECT ON DBA_ROLES TO UT_REPO_ADMINISTRATOR;" +
    "GRANT SELECT ON DBA_ROLES TO UT_REPO_USER;" +
    "GRANT SELECT ON DBA_TAB_PRIVS TO UT_REPO_ADMINISTRATOR;" +
    "GRANT SELECT ON DBA_TAB_PRIVS TO UT_REPO_USER;" +
    "GRANT EXECUTE ON DBMS_LOCK TO UT_REPO_ADMINISTRATOR;" +
    "GRANT EXECUTE ON DBMS_LOCK TO UT_REPO_USER;" +

    "GRANT UT_REPO_USER TO UT_REPO_ADMINISTRATOR WITH ADMIN OPTION;" +
    "GRANT UT_REPO_ADMINISTRATOR TO "+ USERNAME + " WITH ADMIN OPTION;";


  /**
   * checkResult(String) treats any script output that contains this exact, case-sensitive text as
   * a failure.
   */
  public final static String ERROR = "Error";

  public UtCmdUtil(){
    super();
  }

  @Override
  public void runCommand(IdeStarter starter)
  {
    // execute reads from index 1 and does not use args[0]. With a single element there is no
    // command, so the top-level usage is printed, and usage itself exits.
    final String[] args = Ide.getIdeArgs().getArgs();
    if(args == null || args.length == 1){
      usage();
    }
    else{
      try{
        // NLS lookups are routed through the connection's type details. The name-based variant
        // resolves the connection first; on a DBException it logs the exception and continues with
        // a null connection.
        NLSProvider.setNLSSupplier(new INLSSupplier() {
          public DefaultNLSProvider getNLSProvider(Connection conn) {
            return ConnectionTypeDetails.getTypeDetails("", conn).getNLSProvider(conn);
          }

          public DefaultNLSProvider getNLSProvider(String connectionName) {
            Connection conn = null;
            try {
              conn = Connections.getInstance().getConnection(connectionName);
            } catch (DBException e) {
              Logger.getLogger(this.getClass().getName()).log(Level.WARNING, e.getStackTrace()[0].toString(), e);
            }
            return ConnectionTypeDetails.getTypeDetails("", conn).getNLSProvider(conn);
          }
        });

        // A console handler is added only when the root logger has none, so records are not
        // printed twice. It writes one "LEVEL message" line per record.
        boolean bHasLogger = false;
        Handler[] handlers = Logger.getLogger("").getHandlers();
        for (Handler handler : handlers) {
          if (handler instanceof ConsoleHandler) bHasLogger = true;
        }
        if (!bHasLogger) {
          Logger l = Logger.getLogger("oracle.dbtools.unit_test");
          ConsoleHandler ch = new ConsoleHandler();

          ch.setFormatter(new Formatter() {
            @Override public String format(LogRecord logRecord) {
              return logRecord.getLevel().getLocalizedName()+" "+logRecord.getMessage()+"\n";
            }
          });
          l.setLevel(Level.SEVERE);
          l.addHandler(ch);
        }
        // An Exception escaping execute is logged and ends the process with code 1. Otherwise
        // control falls through to the exit 0 below.
        execute(args);
      }
      catch(Exception e){
        severe(e);
        System.exit(1);
      }
    }

    System.exit(0);
  }

  /**
   * Execute the commands in the arguments.
   * 
   * @param args
   * @throws Exception
   */
  private void execute(final String[] args)
    throws Exception
  {
    // args[1] holds the command and args[2] holds the object type, a "?", or, for install, the
    // first positional install argument.
    int i = 1;

    // Determine the command.
    String command = args[i++].replace("-", "").toUpperCase();
    // Dashes are removed and the text is uppercased, so "-run", "run" and "--Run" all become RUN.
    // Unknown commands reach usage, which exits, so _command is set past this point.
    if(command.equals("RUN") ||
        command.equals("IMP") ||
        command.equals("EXP") ||
        command.equals("INSTALL")){
      _command = command;
    }
    else{
      usage();
    }

    // Determine the object type.
    String t = args[i++];
    // For RUN, EXP and IMP, detailUsage prints that command's forms and exits with 0.
    if(t.equals("?")){
      detailUsage();
    }
    else{
      // Import takes no object type, so the token is left for loadArgs to handle.
      if(_command.equals("IMP")){
        _type = null;
      }
      else if(_command.equals("INSTALL")){
        // Install reads its own positional arguments and returns before openRepo, because it
        // creates the repository connection itself.
        executeInstall(args);
        return;
      }
      else{
        // Normalized the same way as the command, so "-test" becomes TEST. An unknown type reaches
        // detailUsage, which exits.
        String type = t.replace("-","").toUpperCase();
        if(type.equals("TEST") ||
            type.equals("SUITE") ||
            type.equals("VALIDATION") ||
            type.equals("STARTUP") ||
            type.equals("TEARDOWN") ||
            type.equals("QUERY")){
          _type = type;
        }
        else{
          detailUsage();
        }
      }

      // Get the other arguments.
      loadArgs(args);
    }

    // Open the repository.
    openRepo();

    // Execute the command.
    branchExecute();
  }


  /**
   * Call the relevant method to execute the command.
   */
  private void branchExecute()
  {
    // INSTALL has no branch here, since execute handles it and returns before calling this method.
    if(_command.equals("RUN")){
      executeRun();
    }
    else if(_command.equals("EXP")){
      executeExp();
    }
    else if(_command.equals("IMP")){
      executeImp();
    }
  }

  /**
   * Display detail usage for the command.
   */
  private void detailUsage(){
    // Each usage method exits with code 0 after printing, so callers never continue past a call
    // for these three commands.
    if(_command.equals("RUN")){
      runUsage();
    }
    else if(_command.equals("EXP")){
      expUsage();
    }
    else if(_command.equals("IMP")){
      impUsage();
    }
  }

  /**
   * Display detail usage for the run command.
   */
  private void runUsage(){
    System.err.println("");
    System.err.println("ututil -run -test (-id <id>|-name <name>} -repo <connection name>\n" +
        "\t -db <connection name> {-return <return id>} {-log <0,1,2,3>}");
    System.err.println("ututil -run -suite (-id <id>|-name <name>} -repo <connection name>\n" +
        "\t -db <connection name> {-return <return id>} {-log <0,1,2,3>}");
    System.exit(0);
  }

  /**
   * Display detail usage for the exp command.
   */
  private void expUsage(){
    System.err.println("");
    System.err.println("ututil -exp -test (-id <id>|-name <name>} -repo <connection name> -file < file name>");
    System.err.println("ututil -exp -suite (-id <id>|-name <name>} -repo <connection name> -file < file name>");
    System.err.println("ututil -exp -validation (-id <id>|-name <name>} -repo <connection name> -file < file name>");
    System.err.println("ututil -exp -startup (-id <id>|-name <name>} -repo <connection name> -file < file name>");
    System.err.println("ututil -exp -teardown (-id <id>|-name <name>} -repo <connection name> -file < file name>");
    System.err.println("ututil -exp -query (-id <id>|-name <name>} -repo <connection name> -file < file name>");
    System.exit(0);
  }

  /**
   * Display detail usage for the imp command.
   */
  private void impUsage(){
    System.err.println("");
    System.err.println("ututil -imp -repo <connection name> -file < file name>");
    System.exit(0);
  }

  /**
   * Display top level usage.
   */
  private void usage(){
    // Exits with code 0 even when the command line could not be used.
    System.err.println("");
    System.err.println("ututil -run ?");
    System.err.println("ututil -exp ?");
    System.err.println("ututil -imp ?");
    System.err.println("");
    System.exit(0);
  }

  /**
   * Load arguments.
   * 
   * @param args
   */
  private void loadArgs(final String[] args)
  {
    // Get the other arguments.
    int i = 0;
    // Scanning starts at index 0 and stops at the first element that does not begin with "-".
    // Recognized options, matched case-insensitively, take the next element as their value, while
    // other dash tokens such as "-test" consume only themselves. For example, "-test -name T1
    // -repo R" sets _name to T1 and _repo to R. An option with no following element leaves its
    // field unchanged, and a repeated option keeps its last value.
    while(i < args.length &&
        args[i].startsWith("-")){
      String opt = args[i++].toUpperCase();
      if(opt.equals("-ID")){
        if(i < args.length){
          _id = args[i++];
        }
      }
      else if(opt.equals("-NAME")){
        if(i < args.length){
          _name = args[i++];
        }
      }
      else if(opt.equals("-REPO")){
        if(i < args.length){
          _repo = args[i++];
        }
      }
      else if(opt.equals("-DB")){
        if(i < args.length){
          _db = args[i++];
        }
      }
      else if(opt.equals("-FILE")){
        if(i < args.length){
          _file = args[i++];
        }
      }
      else if(opt.equals("-LOG")){
        if(i < args.length){
          _log = args[i++];
        }
      }
      else if(opt.equals("-RETURN")){
        if(i < args.length){
          _return = args[i++];
        }
      }
    }
  }

  /**
   * Startup and open the repository.
   */
  private void openRepo()
  {
    // Get the UT manager.
    UtRepositoryManager utm = UtAddin.getRepositoryManager();
    
    // Get the qualified name.
    final String qn = Connections.ConnectionKey.createConnectionKey("IdeConnections", _repo).getQualifiedName();

    // Both checks exit with code 1, so no command runs unless the connection exists in the
    // IdeConnections store and opens as a repository with checks.
    if(Connections.getInstance().getConnectionInfo(qn) == null){
      System.err.println("Connection not found: "+_repo);
      System.exit(1);      
    }
    
    // Open the repository.
    if(! utm.openConnectionWithChecks(qn)){
      System.err.println("Unable to open repository");
      System.exit(1);      
    }
  }

  /**
   * Execute a run command.
   */
  private void executeRun()
  {
    StatusObject so = null;
    try{
      // Get the qualified name of the runner connection.
      final String qn = Connections.ConnectionKey.createConnectionKey("IdeConnections", _db).getQualifiedName();

      // The -db connection is registered for data type lookups and also becomes the runner's
      // connection below.
      UtAddin.getDataTypeConnectionProvider().
        setDataTypeConnectionQualName(qn);
    
      // Get the connection.
      final Connection conn = UtUtils.getRunnerConnection(qn);
      
      // Get the runner.
      if(conn == null){
        System.err.println("Unable to create runner");
        System.exit(1);      
      }
      final Runner runner = new Runner(conn);

      // Get the object and execute it.
      if(_type.equals("SUITE")){

        // Check the "return" is valid.
        if(_return != null && UtUtils.isReturnUsed(_return, "suite")){
          // Reached when -return was given and isReturnUsed reports it for suites. The process
          // stops with code 1 before anything runs.
          System.out.println("Invalid return id specified, unable to execute");
          System.exit(1);      
        }

        // Get the suite and execute it.
        UtSuite s = null;
        if(_id == null){
          // Without -id the suite id is looked up by name. A suite whose name comes back null is
          // treated as not existing.
          s = new UtSuite(UtUtils.getSuiteId(_name));
        }
        else{
          s = new UtSuite(_id);
        }
        if(s.getSuiteName() == null){
          System.err.println("Suite does not exist");
          System.exit(1);     
        }
        so = runner.executeSuiteCMD(s, _return, true, true);
      }
      else if(_type.equals("TEST")){

        // Check the "return" is valid.
        if(_return != null && UtUtils.isReturnUsed(_return, "test")){
          // Same return-id rule as for suites, checked against tests.
          System.out.println("Invalid return id specified, unable to execute");
          System.exit(1);      
        }
        
        // Get the test and execute it.
        UtTest t = null;
        if(_id == null){
          // Without -id the test id is looked up by name. A null test name afterwards means the
          // test does not exist.
          t = new UtTest(UtUtils.getTestId(_name));
        }
        else{
          t = new UtTest(_id);
        }
        if(t.getTestName() == null){
          System.err.println("Test does not exist");
          System.exit(1);       
        }
        so = runner.executeTestCMD(t, _return, true, true);
      }
    }
    catch(Exception e){
      severe(e);
      System.err.println("Unable to run test");
      System.exit(1);
    }
    finally{
      // Display any results if logging is turned on.
      if(_log == null &&
          so.getStatus() != "UT_SUCCESS"){
        // The finally block is reached only when the try completes, since System.exit in the try
        // or the catch never returns. With no -log option, the != check against "UT_SUCCESS"
        // selects full level 3 output.
        _log = "3";
      }

      // Levels: 0 or none prints nothing, 1 the status, 2 the status and message, and 3 also the
      // return id first. Any other value prints nothing and returns to runCommand, which exits 0.
      if(_log == null ||
          _log.equals("0")){
        System.exit(0);
      }
      else if(_log.equals("3")){
        System.out.println(so.getReturn());
        System.out.println(so.getStatus());
        System.out.println(so.getMessage());
        System.exit(0);
      }
      else if(_log.equals("2")){
        System.out.println(so.getStatus());
        System.out.println(so.getMessage());
        System.exit(0);
      }
      else if(_log.equals("1")){
        System.out.println(so.getStatus());
        System.exit(0);
      }
    }
  }

  /**
   * Execute an export command.
   */
  private void executeExp()
  {
    // Get a stream.
    OutputStreamWriter out = null;
    try{
      // FileOutputStream creates or overwrites the file, which is written in the IDE encoding. A
      // failure exits 1 before any export starts.
      out = new OutputStreamWriter(new FileOutputStream(_file),
        IdeUtil.getIdeEncoding());
    }
    catch(Exception e){
      warn(e);
      System.err.println("Unable to access file: "+_file);
      System.exit(1);
    }

    // Get the manager and export the data.
    final ExportManager exp = new ExportManager(out);
    try{
      // For every type, a missing -id is filled from -name through getId, which exits if the name
      // does not resolve. Then the single object with that id is exported.
      if(_type.equals("SUITE")){
        if(_id == null){
          getId();
        }
        exp.exportSuiteById(_id);
      }
      else if(_type.equals("TEST")){
        if(_id == null){
          getId();
        }
        exp.exportTestById(_id);
      }
      else if(_type.equals("VALIDATION")){
        if(_id == null){
          getId();
        }
        exp.exportLibValidationById(_id);
      }
      else if(_type.equals("STARTUP")){
        if(_id == null){
          getId();
        }
        exp.exportLibStartupById(_id);
      }
      else if(_type.equals("TEARDOWN")){
        if(_id == null){
          getId();
        }
        exp.exportLibTeardownById(_id);
      }
      else if(_type.equals("QUERY")){
        if(_id == null){
          getId();
        }
        exp.exportLibDynamicValueQueryById(_id);
      }
    }
    catch(Exception e){
      severe(e);
      System.err.println("Unable to perform export");
      System.exit(1);      
    }
    finally{
      // Reached only when the export completes, because System.exit in the catch does not return.
      exp.close();
    }
  }

  /**
   * Get the id for the object.
   */
  private void getId()
  {
    // Maps the object type to its name lookup. This is the same list of six types that execute
    // accepts for run and export.
    if(_type.equals("SUITE")){
      _id = UtUtils.getSuiteId(_name);
    }
    else if(_type.equals("TEST")){
      _id = UtUtils.getTestId(_name);
    }
    else if(_type.equals("VALIDATION")){
      _id = UtUtils.getLibValidationId(_name);
    }
    else if(_type.equals("STARTUP")){
      _id = UtUtils.getLibStartupId(_name);
    }
    else if(_type.equals("TEARDOWN")){
      _id = UtUtils.getLibTeardownId(_name);
    }
    else if(_type.equals("QUERY")){
      _id = UtUtils.getLibDynamicValueQueryId(_name);
    }
    
    // This covers both an unmatched name and an unrecognized type. Exiting here means no export
    // starts with a null id.
    if(_id == null){
      System.err.println("Could not determine ID for object");
      System.exit(1);      
    }
  }

  /**
   * Execute an import command.
   */
  private void executeImp()
  {
    // Get a stream.
    InputStreamReader in = null;
    try{
      in = new InputStreamReader(new FileInputStream(_file),
        IdeUtil.getIdeEncoding());
    }
    catch(Exception e){
      warn(e);
      System.err.println("Unable to access file: "+_file);
      System.exit(1);
    }

    // Import the data.
    final ImportManager imp = new ImportManager(in);
    // Everything to import comes from the file, so _type and the id and name options are not read
    // here.
    try{
      imp.importObjects();
    }
    catch(Exception e){
      severe(e);
      System.err.println("Unable to perform import");
      System.exit(1);      
    }
    finally{
      // Reached only when the import completes, because the catch exits first.
      imp.close();
    }
  }
  /**
   * Execute an install command.
   */
  private void executeInstall (String args[]) {
    Connection conn = null;
    try {
      // Positional layout: args[2] is the admin user, args[3] the password, and args[4] the
      // connect part appended to "jdbc:oracle:thin:". An optional args[5] gives the repository
      // user name.
      int argIdx = 2;
      String userName = args[argIdx++];
      String password = args[argIdx];
      // Clear the password from the arguments.
      args[argIdx++] = null;
      String jdbcUrl = "jdbc:oracle:thin:"+args[argIdx++];
      // Without args[5], an existing default UT_REPOS user is dropped and recreated. When a name
      // is given, an existing user with that name is kept.
      String utRepos = "UT_REPOS";
      boolean dropUser = true;

      // Repository user name, if given.
      if (args.length > 5) {
        utRepos = args[argIdx++].toUpperCase();
        dropUser = false;
      }

      String classname =  "oracle.jdbc.OracleDriver";

      Class.forName(classname);
      if (DBUtil.getConnectionResolver() == null) {
        DBUtil.setConnectionResolver(Connections.getInstance());
      }
      // The same Properties carry the driver and URL to both the SYSDBA and the repository
      // connections. User, password and role are swapped between the two uses.
      Properties connInfo = new Properties();
      connInfo.setProperty("oraDriverType", "thin");
      connInfo.setProperty("subtype", "oraJDBC");
      connInfo.setProperty("driver", classname);
      connInfo.setProperty("customUrl", jdbcUrl);

      String sysdba = "SYSDBA";
      String qnSysdbaBit = Connections.ConnectionKey.createConnectionKey("IdeConnections",sysdba).getQualifiedName();

      // A saved connection named SYSDBA is reused as it is. The user and password from the command
      // line are used only when that connection is absent; they are then tested and saved under
      // that name.
      boolean createdConn = Connections.getInstance().getConnectionInfo(qnSysdbaBit) != null;
      if (!createdConn) {
        connInfo.setProperty("user", userName);
        connInfo.setProperty("password", password);
        connInfo.setProperty("SavePassword", Boolean.TRUE.toString());
        connInfo.setProperty("role",     "SYSDBA");
        DatabaseConnections.getInstance().testConnection(connInfo);
        ConnectionUtils.addConnToStore(sysdba, connInfo, null);
        DatabaseConnectionStores.getInstance().getStore("IdeConnections").saveConnections();
        createdConn = true;
      }
      DBUtil dbu = DBUtil.getInstance(qnSysdbaBit);
      // Errors from dbu are recorded instead of raised, so each query below is followed by
      // checkResult(dbu), which rethrows the last SQLException.
      dbu.setRaiseError(false);
      conn = Connections.getInstance().getConnection(qnSysdbaBit);

      // Check for user.
      boolean userExists = "1".equals(dbu.executeReturnOneCol(USERCHECK.replace(USERNAME,utRepos)));
      checkResult(dbu);
      if (dropUser && userExists) {
        ScriptUtils.runSqlReturnResult(UTREPOSDROP.replace(USERNAME,utRepos), conn);
        userExists = false;
      }

      if (!userExists) {
        // The generated password is put into CREATE USER in double quotes and saved with the new
        // connection, which is tested and stored in IdeConnections under the repository user's
        // name, the name openRepo looks up for -repo.
        String reposPassword = newPassword();
        checkResult(ScriptUtils.runSqlReturnResult(UTREPOSUSER.replace(USERNAME,utRepos).replace(PASSWORD,"\"" + reposPassword + "\""), conn));
        connInfo.setProperty("user", utRepos);
        connInfo.setProperty("password", reposPassword);
        connInfo.setProperty("SavePassword", Boolean.TRUE.toString());
        connInfo.remove("role");
        DatabaseConnections.getInstance().testConnection(connInfo);
        ConnectionUtils.addConnToStore(utRepos, connInfo, null);
        DatabaseConnectionStores.getInstance().getStore("IdeConnections").saveConnections();
        createdConn = true;
      }

      // Check for roles.
      boolean rolesExist = "1".equals(dbu.executeReturnOneCol(ROLECHECK.replace(USERNAME,"UT_REPO_USER")));
      checkResult(dbu);
      // The administrator role is queried only when UT_REPO_USER exists. If either role is
      // missing, rolesExist stays false and UTREPOSROLE creates both.
      if (rolesExist) {
        rolesExist = "1".equals(dbu.executeReturnOneCol(ROLECHECK.replace(USERNAME,"UT_REPO_ADMINISTRATOR")));
        checkResult(dbu);
      }
      if (!rolesExist) {
        checkResult(ScriptUtils.runSqlReturnResult(UTREPOSROLE, conn));
      }

      // Permissions are reapplied on every run. Then the SYSDBA connection is closed and the
      // repository user's saved connection is opened for installing the repository objects.
      checkResult(ScriptUtils.runSqlReturnResult(UTREPOSPERMS.replace(USERNAME,utRepos), conn));
      conn.close();
      String qnUtBit = Connections.ConnectionKey.createConnectionKey("IdeConnections",utRepos).getQualifiedName();
      conn = Connections.getInstance().getConnection(qnUtBit);

      // Setup the repository
      if (!RepositoryManager.doesRepositoryExist(conn)) {
        // need to pass in our connection (connection is open at this point).
        new RepositoryManager().installRepository(conn);
        // A newly installed repository is opened with checks, as openRepo does, and a failure
        // throws so the install exits 1. A repository that already exists is not opened here.
        if (!UtAddin.getRepositoryManager().openConnectionWithChecks(qnUtBit)) {
          throw new RuntimeException(UtAddinArb.get("BAD_REPO"));
        }
      }
    }
    catch (Throwable e) {
      // Catches Throwable, including Errors, and exits 1, so "install completed" prints only when
      // every step succeeded.
      severe(e);
      System.err.println("Unable to perform install");
      System.exit(1);
    } finally {
      // Reached only on success, because the catch exits. At that point conn is the repository
      // user's connection.
      if (conn != null) {
        try {
          // close connection.
          conn.close();
        } catch (SQLException e) {
          warn(e);
        }
      }
    }
    System.out.println("install completed");
  }
  /**
   * 130 random bits written in base 32 give at most 26 characters drawn from 0-9 and a-v. Quoting
   * it in CREATE USER allows a password that begins with a digit.
   */
  private static String newPassword() {
    // Random letters and digits, used quoted in the CREATE USER statement.
    return new BigInteger(130, new SecureRandom()).toString(32);
  }
  /**
   * Pairs with setRaiseError(false): errors are read back through getLastException, and the last
   * SQLException is rethrown wrapped in a RuntimeException.
   */
  private void checkResult(DBUtil dbu) {
    SQLException exception = dbu.getLastException();
    if (exception != null) {
      throw new RuntimeException(exception);
    }
  }
  /**
   * Script output is checked as text. Any result containing "Error" throws with the whole output
   * as the message; otherwise the input is returned unchanged.
   */
  private String checkResult(String resultString) {
    if (resultString.contains(ERROR)) {
      throw new RuntimeException(resultString);
    }
    return resultString;
  }
}
