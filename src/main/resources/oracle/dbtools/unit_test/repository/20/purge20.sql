-- Deletes all content of the unit test repository and keeps its structure and version row
-- (RepositoryManager.purgeRepository, stop on error). Children go before parents. The
-- default lookup category is put back, as create20.sql makes it.

delete from UT_SUITE_ITEM_RESULTS;
delete from UT_SUITE_RESULTS;
delete from UT_TEST_COVERAGE_STATS;
delete from UT_TEST_IMPL_VAL_RESULTS;
delete from UT_TEST_IMPL_ARG_RESULTS;
delete from UT_TEST_IMPL_RESULTS;
delete from UT_TEST_RESULTS;
delete from UT_LOOKUP_VALUES;
delete from UT_LOOKUP_DATATYPES;
delete from UT_LOOKUP_CATEGORIES;
delete from UT_TEARDOWNS;
delete from UT_STARTUPS;
delete from UT_SUITE_ITEMS;
delete from UT_SUITE;
delete from UT_VALIDATIONS;
delete from UT_TEST_IMPL_ARGS;
delete from UT_TEST_IMPL;
delete from UT_TEST_ARGUMENTS;
delete from UT_TEST;
delete from UT_LIB_DYN_QUERIES;
delete from UT_LIB_VALIDATIONS;
delete from UT_LIB_TEARDOWNS;
delete from UT_LIB_STARTUPS;

insert into UT_LOOKUP_CATEGORIES (ID, NAME) values ('AAbcAAbc123123abab', 'DEFAULT');
commit;
