-- Upgrades a version 10 unit test repository to version 20 (RepositoryManager.installRepository,
-- continue on error). The code records nothing else that changed between the versions, so
-- the upgrade restates the grants to role UT_REPO_USER that version 20 counts on
-- (UtUtils.isGrantsValid) and moves the version row to 20.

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

update UT_METADATA set VALUE = '20' where NAME = 'VERSION';
commit;
