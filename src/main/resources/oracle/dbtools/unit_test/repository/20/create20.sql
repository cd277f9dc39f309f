-- Unit test repository, version 20: creates every repository table in the connected schema,
-- grants DML on them to role UT_REPO_USER, stores the version row and the default lookup category.
-- Run by RepositoryManager.installRepository (stop on error). The roles UT_REPO_USER and
-- UT_REPO_ADMINISTRATOR are created beforehand by the code (UserUtils.createRoles).
-- Ids are 36-character UUID strings made by the code (copyTest makes its own in SQL).
-- Definition tables carry who columns (CREATED_ON/BY, UPDATED_ON/BY) read by UtUtils.getWho.

create table UT_METADATA (
  NAME        VARCHAR2(100) not null,
  VALUE       VARCHAR2(4000),
  constraint UT_METADATA_PK primary key (NAME)
);

-- Library items: reusable startups, teardowns, validations and dynamic value queries.
-- *_CLASS is the code hook class name, the unnamed-suffix column holds the code hook XML.

create table UT_LIB_STARTUPS (
  LIB_STARTUP_ID     VARCHAR2(64) not null,
  LIB_STARTUP_NAME   VARCHAR2(256) not null,
  LIB_STARTUP_CLASS  VARCHAR2(512),
  LIB_STARTUP        CLOB,
  CREATED_ON         DATE default SYSDATE,
  CREATED_BY         VARCHAR2(128) default USER,
  UPDATED_ON         DATE,
  UPDATED_BY         VARCHAR2(128),
  constraint UT_LIB_STARTUPS_PK primary key (LIB_STARTUP_ID),
  constraint UT_LIB_STARTUPS_UK unique (LIB_STARTUP_NAME)
);

create table UT_LIB_TEARDOWNS (
  LIB_TEARDOWN_ID    VARCHAR2(64) not null,
  LIB_TEARDOWN_NAME  VARCHAR2(256) not null,
  LIB_TEARDOWN_CLASS VARCHAR2(512),
  LIB_TEARDOWN       CLOB,
  CREATED_ON         DATE default SYSDATE,
  CREATED_BY         VARCHAR2(128) default USER,
  UPDATED_ON         DATE,
  UPDATED_BY         VARCHAR2(128),
  constraint UT_LIB_TEARDOWNS_PK primary key (LIB_TEARDOWN_ID),
  constraint UT_LIB_TEARDOWNS_UK unique (LIB_TEARDOWN_NAME)
);

create table UT_LIB_VALIDATIONS (
  LIB_VALIDATION_ID    VARCHAR2(64) not null,
  LIB_VALIDATION_NAME  VARCHAR2(256) not null,
  LIB_VALIDATION_CLASS VARCHAR2(512),
  LIB_VALIDATION       CLOB,
  CREATED_ON           DATE default SYSDATE,
  CREATED_BY           VARCHAR2(128) default USER,
  UPDATED_ON           DATE,
  UPDATED_BY           VARCHAR2(128),
  constraint UT_LIB_VALIDATIONS_PK primary key (LIB_VALIDATION_ID),
  constraint UT_LIB_VALIDATIONS_UK unique (LIB_VALIDATION_NAME)
);

create table UT_LIB_DYN_QUERIES (
  LIB_DYN_QUERY_ID    VARCHAR2(64) not null,
  LIB_DYN_QUERY_NAME  VARCHAR2(256) not null,
  LIB_DYN_QUERY_CLASS VARCHAR2(512),
  LIB_DYN_QUERY       CLOB,
  CREATED_ON          DATE default SYSDATE,
  CREATED_BY          VARCHAR2(128) default USER,
  UPDATED_ON          DATE,
  UPDATED_BY          VARCHAR2(128),
  constraint UT_LIB_DYN_QUERIES_PK primary key (LIB_DYN_QUERY_ID),
  constraint UT_LIB_DYN_QUERIES_UK unique (LIB_DYN_QUERY_NAME)
);

-- Tests: one per operation under test, with a snapshot of the arguments of the operation.

create table UT_TEST (
  UT_ID           VARCHAR2(64) not null,
  NAME            VARCHAR2(256) not null,
  OBJECT_NAME     VARCHAR2(128),
  OBJECT_OWNER    VARCHAR2(128),
  OBJECT_TYPE     VARCHAR2(30),
  OBJECT_CALL     VARCHAR2(128),
  CONNECTION_NAME VARCHAR2(512),
  COVERAGE        NUMBER(1) default 0,
  CREATED_ON      DATE default SYSDATE,
  CREATED_BY      VARCHAR2(128) default USER,
  UPDATED_ON      DATE,
  UPDATED_BY      VARCHAR2(128),
  constraint UT_TEST_PK primary key (UT_ID),
  constraint UT_TEST_UK unique (NAME)
);

create table UT_TEST_ARGUMENTS (
  ARG_ID             VARCHAR2(64) not null,
  UT_ID              VARCHAR2(64) not null,
  OWNER              VARCHAR2(128),
  OBJECT_NAME        VARCHAR2(128),
  PACKAGE_NAME       VARCHAR2(128),
  OBJECT_ID          NUMBER(38),
  OVERLOAD           VARCHAR2(40),
  ARGUMENT_NAME      VARCHAR2(128),
  POSITION           NUMBER(38),
  SEQUENCE           NUMBER(38),
  DATA_LEVEL         NUMBER(38),
  DATA_TYPE          VARCHAR2(128),
  DEFAULT_LENGTH     NUMBER(38),
  IN_OUT             VARCHAR2(9),
  DATA_LENGTH        NUMBER(38),
  DATA_PRECISION     NUMBER(38),
  DATA_SCALE         NUMBER(38),
  RADIX              NUMBER(38),
  CHARACTER_SET_NAME VARCHAR2(44),
  TYPE_OWNER         VARCHAR2(128),
  TYPE_NAME          VARCHAR2(128),
  TYPE_SUBNAME       VARCHAR2(128),
  TYPE_LINK          VARCHAR2(128),
  PLS_TYPE           VARCHAR2(128),
  CHAR_LENGTH        NUMBER(38),
  CHAR_USED          VARCHAR2(1),
  CREATED_ON         DATE default SYSDATE,
  CREATED_BY         VARCHAR2(128) default USER,
  UPDATED_ON         DATE,
  UPDATED_BY         VARCHAR2(128),
  constraint UT_TEST_ARGUMENTS_PK primary key (ARG_ID),
  constraint UT_TEST_ARGUMENTS_FK1 foreign key (UT_ID) references UT_TEST (UT_ID) on delete cascade
);

-- Implementations (test cases) of a test, their parameter values and validations.

create table UT_TEST_IMPL (
  UTI_ID                VARCHAR2(64) not null,
  UT_ID                 VARCHAR2(64) not null,
  NAME                  VARCHAR2(256) not null,
  EXPECTED_RETURN       VARCHAR2(256),
  EXPECTED_RETURN_ERROR VARCHAR2(256),
  DYNAMIC_VALUE_QUERY   CLOB,
  LIB_DYN_QUERY_ID      VARCHAR2(64),
  CREATED_ON            DATE default SYSDATE,
  CREATED_BY            VARCHAR2(128) default USER,
  UPDATED_ON            DATE,
  UPDATED_BY            VARCHAR2(128),
  constraint UT_TEST_IMPL_PK primary key (UTI_ID),
  constraint UT_TEST_IMPL_UK unique (UT_ID, NAME),
  constraint UT_TEST_IMPL_FK1 foreign key (UT_ID) references UT_TEST (UT_ID) on delete cascade,
  constraint UT_TEST_IMPL_FK2 foreign key (LIB_DYN_QUERY_ID) references UT_LIB_DYN_QUERIES (LIB_DYN_QUERY_ID)
);

create table UT_TEST_IMPL_ARGS (
  UTI_ID       VARCHAR2(64) not null,
  ARG_ID       VARCHAR2(64) not null,
  INPUT_VALUE  CLOB,
  OUTPUT_VALUE CLOB,
  TEST_OUTVAL  NUMBER(1) default 0,
  CREATED_ON   DATE default SYSDATE,
  CREATED_BY   VARCHAR2(128) default USER,
  UPDATED_ON   DATE,
  UPDATED_BY   VARCHAR2(128),
  constraint UT_TEST_IMPL_ARGS_PK primary key (UTI_ID, ARG_ID),
  constraint UT_TEST_IMPL_ARGS_FK1 foreign key (UTI_ID) references UT_TEST_IMPL (UTI_ID) on delete cascade,
  constraint UT_TEST_IMPL_ARGS_FK2 foreign key (ARG_ID) references UT_TEST_ARGUMENTS (ARG_ID) on delete cascade
);

create table UT_VALIDATIONS (
  VALIDATION_ID     VARCHAR2(64) not null,
  UTI_ID            VARCHAR2(64) not null,
  INDEX_NO          NUMBER(38),
  LIB_VALIDATION_ID VARCHAR2(64),
  VALIDATION        CLOB,
  APPLY_VALIDATION  NUMBER(1) default 1,
  CREATED_ON        DATE default SYSDATE,
  CREATED_BY        VARCHAR2(128) default USER,
  UPDATED_ON        DATE,
  UPDATED_BY        VARCHAR2(128),
  constraint UT_VALIDATIONS_PK primary key (VALIDATION_ID),
  constraint UT_VALIDATIONS_FK1 foreign key (UTI_ID) references UT_TEST_IMPL (UTI_ID) on delete cascade,
  constraint UT_VALIDATIONS_FK2 foreign key (LIB_VALIDATION_ID) references UT_LIB_VALIDATIONS (LIB_VALIDATION_ID)
);

-- Suites and their items (a test or a nested suite each).

create table UT_SUITE (
  UT_SID     VARCHAR2(64) not null,
  NAME       VARCHAR2(256) not null,
  COVERAGE   NUMBER(1) default 0,
  CREATED_ON DATE default SYSDATE,
  CREATED_BY VARCHAR2(128) default USER,
  UPDATED_ON DATE,
  UPDATED_BY VARCHAR2(128),
  constraint UT_SUITE_PK primary key (UT_SID),
  constraint UT_SUITE_UK unique (NAME)
);

create table UT_SUITE_ITEMS (
  UT_SID     VARCHAR2(64) not null,
  SEQUENCE   NUMBER(38) not null,
  UT_ID      VARCHAR2(64),
  UT_NSID    VARCHAR2(64),
  RUN_START  VARCHAR2(1) default 'Y',
  RUN_TEAR   VARCHAR2(1) default 'Y',
  CREATED_ON DATE default SYSDATE,
  CREATED_BY VARCHAR2(128) default USER,
  UPDATED_ON DATE,
  UPDATED_BY VARCHAR2(128),
  constraint UT_SUITE_ITEMS_PK primary key (UT_SID, SEQUENCE),
  constraint UT_SUITE_ITEMS_FK1 foreign key (UT_SID) references UT_SUITE (UT_SID) on delete cascade,
  constraint UT_SUITE_ITEMS_FK2 foreign key (UT_ID) references UT_TEST (UT_ID) on delete cascade,
  constraint UT_SUITE_ITEMS_FK3 foreign key (UT_NSID) references UT_SUITE (UT_SID) on delete cascade
);

-- Startups and teardowns of a test (UT_ID set) or of a suite (UT_SID set).

create table UT_STARTUPS (
  STARTUP_ID     VARCHAR2(64) not null,
  UT_ID          VARCHAR2(64),
  UT_SID         VARCHAR2(64),
  INDEX_NO       NUMBER(38),
  LIB_STARTUP_ID VARCHAR2(64),
  STARTUP        CLOB,
  CREATED_ON     DATE default SYSDATE,
  CREATED_BY     VARCHAR2(128) default USER,
  UPDATED_ON     DATE,
  UPDATED_BY     VARCHAR2(128),
  constraint UT_STARTUPS_PK primary key (STARTUP_ID),
  constraint UT_STARTUPS_FK1 foreign key (UT_ID) references UT_TEST (UT_ID) on delete cascade,
  constraint UT_STARTUPS_FK2 foreign key (UT_SID) references UT_SUITE (UT_SID) on delete cascade,
  constraint UT_STARTUPS_FK3 foreign key (LIB_STARTUP_ID) references UT_LIB_STARTUPS (LIB_STARTUP_ID)
);

create table UT_TEARDOWNS (
  TEARDOWN_ID     VARCHAR2(64) not null,
  UT_ID           VARCHAR2(64),
  UT_SID          VARCHAR2(64),
  INDEX_NO        NUMBER(38),
  LIB_TEARDOWN_ID VARCHAR2(64),
  TEARDOWN        CLOB,
  CREATED_ON      DATE default SYSDATE,
  CREATED_BY      VARCHAR2(128) default USER,
  UPDATED_ON      DATE,
  UPDATED_BY      VARCHAR2(128),
  constraint UT_TEARDOWNS_PK primary key (TEARDOWN_ID),
  constraint UT_TEARDOWNS_FK1 foreign key (UT_ID) references UT_TEST (UT_ID) on delete cascade,
  constraint UT_TEARDOWNS_FK2 foreign key (UT_SID) references UT_SUITE (UT_SID) on delete cascade,
  constraint UT_TEARDOWNS_FK3 foreign key (LIB_TEARDOWN_ID) references UT_LIB_TEARDOWNS (LIB_TEARDOWN_ID)
);

-- Lookups: categories of sample input values per data type.

create table UT_LOOKUP_CATEGORIES (
  ID         VARCHAR2(64) not null,
  NAME       VARCHAR2(256) not null,
  CREATED_ON DATE default SYSDATE,
  CREATED_BY VARCHAR2(128) default USER,
  UPDATED_ON DATE,
  UPDATED_BY VARCHAR2(128),
  constraint UT_LOOKUP_CATEGORIES_PK primary key (ID),
  constraint UT_LOOKUP_CATEGORIES_UK unique (NAME)
);

create table UT_LOOKUP_DATATYPES (
  ID          VARCHAR2(64) not null,
  CAT_ID      VARCHAR2(64) not null,
  TYPE_ID     VARCHAR2(64),
  TYPE_STRING VARCHAR2(256) not null,
  CREATED_ON  DATE default SYSDATE,
  CREATED_BY  VARCHAR2(128) default USER,
  UPDATED_ON  DATE,
  UPDATED_BY  VARCHAR2(128),
  constraint UT_LOOKUP_DATATYPES_PK primary key (ID),
  constraint UT_LOOKUP_DATATYPES_UK unique (CAT_ID, TYPE_STRING),
  constraint UT_LOOKUP_DATATYPES_FK1 foreign key (CAT_ID) references UT_LOOKUP_CATEGORIES (ID) on delete cascade
);

create table UT_LOOKUP_VALUES (
  ID         VARCHAR2(64) not null,
  DATA_ID    VARCHAR2(64) not null,
  VALUE      CLOB,
  CREATED_ON DATE default SYSDATE,
  CREATED_BY VARCHAR2(128) default USER,
  UPDATED_ON DATE,
  UPDATED_BY VARCHAR2(128),
  constraint UT_LOOKUP_VALUES_PK primary key (ID),
  constraint UT_LOOKUP_VALUES_FK1 foreign key (DATA_ID) references UT_LOOKUP_DATATYPES (ID) on delete cascade
);

-- Results. They keep no foreign key to the definitions, so the history of a run outlives edits,
-- and the children of a result go with it. RUN_DATE is set by the database. Times are the text
-- of the runner (day, month, year, hours, minutes, seconds), durations are milliseconds.

create table UT_TEST_RESULTS (
  UTR_ID          VARCHAR2(64) not null,
  UT_ID           VARCHAR2(64),
  NAME            VARCHAR2(256),
  STATUS          VARCHAR2(100),
  MESSAGE         VARCHAR2(4000),
  RUN_DATE        DATE default SYSDATE not null,
  COVERAGE        NUMBER(1) default 0,
  TEST_USER_NAME  VARCHAR2(128),
  CONNECTION_NAME VARCHAR2(512),
  constraint UT_TEST_RESULTS_PK primary key (UTR_ID)
);

create table UT_TEST_IMPL_RESULTS (
  UTIR_ID             VARCHAR2(64) not null,
  UTR_ID              VARCHAR2(64),
  UTI_ID              VARCHAR2(64),
  NAME                VARCHAR2(256),
  STATUS              VARCHAR2(100),
  MESSAGE             VARCHAR2(4000),
  START_TIME          VARCHAR2(30),
  END_TIME            VARCHAR2(30),
  DURATION            NUMBER(20,3),
  STARTUP_STATUS      VARCHAR2(100),
  STARTUP_MESSAGE     VARCHAR2(4000),
  STARTUP_START_TIME  VARCHAR2(30),
  STARTUP_END_TIME    VARCHAR2(30),
  STARTUP_DURATION    NUMBER(20,3),
  OP_CALL_STATUS      VARCHAR2(100),
  OP_CALL_MESSAGE     VARCHAR2(4000),
  OP_CALL_START_TIME  VARCHAR2(30),
  OP_CALL_END_TIME    VARCHAR2(30),
  OP_CALL_DURATION    NUMBER(20,3),
  TEARDOWN_STATUS     VARCHAR2(100),
  TEARDOWN_MESSAGE    VARCHAR2(4000),
  TEARDOWN_START_TIME VARCHAR2(30),
  TEARDOWN_END_TIME   VARCHAR2(30),
  TEARDOWN_DURATION   NUMBER(20,3),
  RUN_DATE            DATE default SYSDATE not null,
  constraint UT_TEST_IMPL_RESULTS_PK primary key (UTIR_ID),
  constraint UT_TEST_IMPL_RESULTS_FK1 foreign key (UTR_ID) references UT_TEST_RESULTS (UTR_ID) on delete cascade
);

create table UT_TEST_IMPL_ARG_RESULTS (
  UTIAR_ID VARCHAR2(64) not null,
  UTIR_ID  VARCHAR2(64),
  UTI_ID   VARCHAR2(64),
  ARG_ID   VARCHAR2(64),
  NAME     VARCHAR2(256),
  STATUS   VARCHAR2(100),
  MESSAGE  VARCHAR2(4000),
  constraint UT_TEST_IMPL_ARG_RESULTS_PK primary key (UTIAR_ID),
  constraint UT_TEST_IMPL_ARG_RESULTS_FK1 foreign key (UTIR_ID) references UT_TEST_IMPL_RESULTS (UTIR_ID) on delete cascade
);

create table UT_TEST_IMPL_VAL_RESULTS (
  UTIVR_ID       VARCHAR2(64) not null,
  UTIR_ID        VARCHAR2(64),
  UTI_ID         VARCHAR2(64),
  VAL_ID         VARCHAR2(64),
  VAL_TYPE       VARCHAR2(256),
  STATUS         VARCHAR2(100),
  MESSAGE        VARCHAR2(4000),
  VAL_START_TIME VARCHAR2(30),
  VAL_END_TIME   VARCHAR2(30),
  VAL_DURATION   NUMBER(20,3),
  constraint UT_TEST_IMPL_VAL_RESULTS_PK primary key (UTIVR_ID),
  constraint UT_TEST_IMPL_VAL_RESULTS_FK1 foreign key (UTIR_ID) references UT_TEST_IMPL_RESULTS (UTIR_ID) on delete cascade
);

create table UT_TEST_COVERAGE_STATS (
  UTC_ID      VARCHAR2(64) not null,
  UTIR_ID     VARCHAR2(64),
  UTI_ID      VARCHAR2(64),
  UNIT_OWNER  VARCHAR2(128),
  UNIT_NAME   VARCHAR2(128),
  LINE        NUMBER(38),
  TOTAL_OCCUR NUMBER(38),
  TOTAL_TIME  NUMBER(38),
  TEXT        VARCHAR2(4000),
  constraint UT_TEST_COVERAGE_STATS_PK primary key (UTC_ID),
  constraint UT_TEST_COVERAGE_STATS_FK1 foreign key (UTIR_ID) references UT_TEST_IMPL_RESULTS (UTIR_ID) on delete cascade
);

create table UT_SUITE_RESULTS (
  UTSR_ID             VARCHAR2(64) not null,
  UT_SID              VARCHAR2(64),
  NAME                VARCHAR2(256),
  STATUS              VARCHAR2(100),
  MESSAGE             VARCHAR2(4000),
  RUN_DATE            DATE default SYSDATE not null,
  STARTUP_STATUS      VARCHAR2(100),
  STARTUP_MESSAGE     VARCHAR2(4000),
  STARTUP_START_TIME  VARCHAR2(30),
  STARTUP_END_TIME    VARCHAR2(30),
  STARTUP_DURATION    NUMBER(20,3),
  TEARDOWN_STATUS     VARCHAR2(100),
  TEARDOWN_MESSAGE    VARCHAR2(4000),
  TEARDOWN_START_TIME VARCHAR2(30),
  TEARDOWN_END_TIME   VARCHAR2(30),
  TEARDOWN_DURATION   NUMBER(20,3),
  COVERAGE            NUMBER(1) default 0,
  constraint UT_SUITE_RESULTS_PK primary key (UTSR_ID)
);

create table UT_SUITE_ITEM_RESULTS (
  UTSR_ID  VARCHAR2(64) not null,
  SEQUENCE NUMBER(38) not null,
  UTR_ID   VARCHAR2(64),
  UTR_NSID VARCHAR2(64),
  constraint UT_SUITE_ITEM_RESULTS_PK primary key (UTSR_ID, SEQUENCE),
  constraint UT_SUITE_ITEM_RESULTS_FK1 foreign key (UTSR_ID) references UT_SUITE_RESULTS (UTSR_ID) on delete cascade,
  constraint UT_SUITE_ITEM_RESULTS_FK2 foreign key (UTR_ID) references UT_TEST_RESULTS (UTR_ID) on delete cascade,
  constraint UT_SUITE_ITEM_RESULTS_FK3 foreign key (UTR_NSID) references UT_SUITE_RESULTS (UTSR_ID) on delete cascade
);

-- Repository users reach the tables through role UT_REPO_USER (UtUtils.isGrantsValid wants more
-- than 69 such grants).

grant select, insert, update, delete on UT_METADATA to UT_REPO_USER;
grant select, insert, update, delete on UT_LIB_STARTUPS to UT_REPO_USER;
grant select, insert, update, delete on UT_LIB_TEARDOWNS to UT_REPO_USER;
grant select, insert, update, delete on UT_LIB_VALIDATIONS to UT_REPO_USER;
grant select, insert, update, delete on UT_LIB_DYN_QUERIES to UT_REPO_USER;
grant select, insert, update, delete on UT_TEST to UT_REPO_USER;
grant select, insert, update, delete on UT_TEST_ARGUMENTS to UT_REPO_USER;
grant select, insert, update, delete on UT_TEST_IMPL to UT_REPO_USER;
grant select, insert, update, delete on UT_TEST_IMPL_ARGS to UT_REPO_USER;
grant select, insert, update, delete on UT_VALIDATIONS to UT_REPO_USER;
grant select, insert, update, delete on UT_SUITE to UT_REPO_USER;
grant select, insert, update, delete on UT_SUITE_ITEMS to UT_REPO_USER;
grant select, insert, update, delete on UT_STARTUPS to UT_REPO_USER;
grant select, insert, update, delete on UT_TEARDOWNS to UT_REPO_USER;
grant select, insert, update, delete on UT_LOOKUP_CATEGORIES to UT_REPO_USER;
grant select, insert, update, delete on UT_LOOKUP_DATATYPES to UT_REPO_USER;
grant select, insert, update, delete on UT_LOOKUP_VALUES to UT_REPO_USER;
grant select, insert, update, delete on UT_TEST_RESULTS to UT_REPO_USER;
grant select, insert, update, delete on UT_TEST_IMPL_RESULTS to UT_REPO_USER;
grant select, insert, update, delete on UT_TEST_IMPL_ARG_RESULTS to UT_REPO_USER;
grant select, insert, update, delete on UT_TEST_IMPL_VAL_RESULTS to UT_REPO_USER;
grant select, insert, update, delete on UT_TEST_COVERAGE_STATS to UT_REPO_USER;
grant select, insert, update, delete on UT_SUITE_RESULTS to UT_REPO_USER;
grant select, insert, update, delete on UT_SUITE_ITEM_RESULTS to UT_REPO_USER;

-- Version row (RepositoryManager.REPO_VERSION) and the default lookup category (UtConfig).

insert into UT_METADATA (NAME, VALUE) values ('VERSION', '20');
insert into UT_LOOKUP_CATEGORIES (ID, NAME) values ('AAbcAAbc123123abab', 'DEFAULT');
commit;
