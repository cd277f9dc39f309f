-- Demo schema for the unit test tool (UtController.createDemo, run on a connection that holds no
-- repository): a small employees table and one function to write tests for,
-- UT_DEMO_ANNUAL_PAY(P_SALARY, P_COMMISSION_PCT) = monthly salary * 12, raised by the commission.
-- Example: UT_DEMO_ANNUAL_PAY(1000, 0.1) returns 13200, and a null commission counts as 0.

create table UT_DEMO_EMPLOYEES (
  EMP_ID         NUMBER(6) not null,
  NAME           VARCHAR2(60) not null,
  SALARY         NUMBER(10,2),
  COMMISSION_PCT NUMBER(4,2),
  constraint UT_DEMO_EMPLOYEES_PK primary key (EMP_ID)
);

insert into UT_DEMO_EMPLOYEES (EMP_ID, NAME, SALARY, COMMISSION_PCT) values (1, 'King', 5000, null);
insert into UT_DEMO_EMPLOYEES (EMP_ID, NAME, SALARY, COMMISSION_PCT) values (2, 'Blake', 2850, 0.1);
insert into UT_DEMO_EMPLOYEES (EMP_ID, NAME, SALARY, COMMISSION_PCT) values (3, 'Allen', 1600, 0.25);
insert into UT_DEMO_EMPLOYEES (EMP_ID, NAME, SALARY, COMMISSION_PCT) values (4, 'Ward', 1250, 0.5);
commit;

create or replace function UT_DEMO_ANNUAL_PAY (P_SALARY in number, P_COMMISSION_PCT in number) return number
is
begin
  return P_SALARY * 12 * (1 + nvl(P_COMMISSION_PCT, 0));
end;
/
