-- Shares the unit test repository of the connected schema (RepositoryManager.createSynonyms,
-- continue on error): DML on every table for role UT_REPO_USER (also given by create20.sql)
-- and a public synonym per table, so that users holding the role reach the tables by name.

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

create public synonym UT_METADATA for UT_METADATA;
create public synonym UT_LIB_STARTUPS for UT_LIB_STARTUPS;
create public synonym UT_LIB_TEARDOWNS for UT_LIB_TEARDOWNS;
create public synonym UT_LIB_VALIDATIONS for UT_LIB_VALIDATIONS;
create public synonym UT_LIB_DYN_QUERIES for UT_LIB_DYN_QUERIES;
create public synonym UT_TEST for UT_TEST;
create public synonym UT_TEST_ARGUMENTS for UT_TEST_ARGUMENTS;
create public synonym UT_TEST_IMPL for UT_TEST_IMPL;
create public synonym UT_TEST_IMPL_ARGS for UT_TEST_IMPL_ARGS;
create public synonym UT_VALIDATIONS for UT_VALIDATIONS;
create public synonym UT_SUITE for UT_SUITE;
create public synonym UT_SUITE_ITEMS for UT_SUITE_ITEMS;
create public synonym UT_STARTUPS for UT_STARTUPS;
create public synonym UT_TEARDOWNS for UT_TEARDOWNS;
create public synonym UT_LOOKUP_CATEGORIES for UT_LOOKUP_CATEGORIES;
create public synonym UT_LOOKUP_DATATYPES for UT_LOOKUP_DATATYPES;
create public synonym UT_LOOKUP_VALUES for UT_LOOKUP_VALUES;
create public synonym UT_TEST_RESULTS for UT_TEST_RESULTS;
create public synonym UT_TEST_IMPL_RESULTS for UT_TEST_IMPL_RESULTS;
create public synonym UT_TEST_IMPL_ARG_RESULTS for UT_TEST_IMPL_ARG_RESULTS;
create public synonym UT_TEST_IMPL_VAL_RESULTS for UT_TEST_IMPL_VAL_RESULTS;
create public synonym UT_TEST_COVERAGE_STATS for UT_TEST_COVERAGE_STATS;
create public synonym UT_SUITE_RESULTS for UT_SUITE_RESULTS;
create public synonym UT_SUITE_ITEM_RESULTS for UT_SUITE_ITEM_RESULTS;
