-- Stops sharing the unit test repository of the connected schema (RepositoryManager.dropSynonyms,
-- continue on error): drops the public synonyms made by createSynonyms20.sql. The grants to
-- UT_REPO_USER stay, as create20.sql made them.

drop public synonym UT_METADATA;
drop public synonym UT_LIB_STARTUPS;
drop public synonym UT_LIB_TEARDOWNS;
drop public synonym UT_LIB_VALIDATIONS;
drop public synonym UT_LIB_DYN_QUERIES;
drop public synonym UT_TEST;
drop public synonym UT_TEST_ARGUMENTS;
drop public synonym UT_TEST_IMPL;
drop public synonym UT_TEST_IMPL_ARGS;
drop public synonym UT_VALIDATIONS;
drop public synonym UT_SUITE;
drop public synonym UT_SUITE_ITEMS;
drop public synonym UT_STARTUPS;
drop public synonym UT_TEARDOWNS;
drop public synonym UT_LOOKUP_CATEGORIES;
drop public synonym UT_LOOKUP_DATATYPES;
drop public synonym UT_LOOKUP_VALUES;
drop public synonym UT_TEST_RESULTS;
drop public synonym UT_TEST_IMPL_RESULTS;
drop public synonym UT_TEST_IMPL_ARG_RESULTS;
drop public synonym UT_TEST_IMPL_VAL_RESULTS;
drop public synonym UT_TEST_COVERAGE_STATS;
drop public synonym UT_SUITE_RESULTS;
drop public synonym UT_SUITE_ITEM_RESULTS;
