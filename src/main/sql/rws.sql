-- The warranty policy tables of the "rws" database that the inspector commission queries read
-- (InspectorCommissionUtility); the program's own tables there are built from its mappings.
create table if not exists agentprofile (id bigint primary key, commission numeric(10,2));
create table if not exists policyagent (id bigint primary key, dealerid bigint, agentprofile_id bigint references agentprofile);
create table if not exists policy (id bigint primary key, inspectioncompanyid bigint default 0, inspectionpropertyid bigint default 0,
  policystreet varchar(255), policycity varchar(255), policystate varchar(255), policynumber varchar(255),
  firstname varchar(255), lastname varchar(255), status varchar(255), coverage varchar(255),
  buyersagentprocured boolean default false, listingagentprocured boolean default false,
  buyerspolicyagent_id bigint references policyagent, listingpolicyagent_id bigint references policyagent);
create table if not exists coverage (id bigint primary key, warrantytype varchar(255), coveragetype varchar(255), coveragecode varchar(255));
create table if not exists orderedcoverage (id bigint primary key, policy_id bigint references policy, coverage_id bigint references coverage);
create table if not exists transaction (id bigint primary key);
alter table transaction add column if not exists policy_id bigint, add column if not exists datecreated timestamp,
  add column if not exists amount real, add column if not exists status varchar(255);
-- What the receptionist search and the global agent search read of the policies (ReceptionistSearch,
-- jsf GlobalAgentSearch): the policy's further columns, its claims, the agent's id in the program's database.
alter table policy add column if not exists policyzipcode varchar(255), add column if not exists startdate timestamp,
  add column if not exists enddate timestamp, add column if not exists email varchar(255), add column if not exists cellphone varchar(255);
alter table agentprofile add column if not exists rcagentid bigint;
create table if not exists claim (id bigint primary key, policy_id bigint references policy);
