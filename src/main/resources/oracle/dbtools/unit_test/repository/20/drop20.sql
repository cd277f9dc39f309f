-- Drops the unit test repository owned by the connected schema (RepositoryManager.dropRepository,
-- continue on error). Children go before parents, UT_METADATA last. Public synonyms are left
-- alone: drop them first with Drop synonyms (dropSynonyms20.sql), since a public synonym of
-- the same name may belong to the shared repository of another owner.

drop table UT_SUITE_ITEM_RESULTS;
drop table UT_SUITE_RESULTS;
drop table UT_TEST_COVERAGE_STATS;
drop table UT_TEST_IMPL_VAL_RESULTS;
drop table UT_TEST_IMPL_ARG_RESULTS;
drop table UT_TEST_IMPL_RESULTS;
drop table UT_TEST_RESULTS;
drop table UT_LOOKUP_VALUES;
drop table UT_LOOKUP_DATATYPES;
drop table UT_LOOKUP_CATEGORIES;
drop table UT_TEARDOWNS;
drop table UT_STARTUPS;
drop table UT_SUITE_ITEMS;
drop table UT_SUITE;
drop table UT_VALIDATIONS;
drop table UT_TEST_IMPL_ARGS;
drop table UT_TEST_IMPL;
drop table UT_TEST_ARGUMENTS;
drop table UT_TEST;
drop table UT_LIB_DYN_QUERIES;
drop table UT_LIB_VALIDATIONS;
drop table UT_LIB_TEARDOWNS;
drop table UT_LIB_STARTUPS;
drop table UT_METADATA;
