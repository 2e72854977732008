-- Applied to the recalls database once the program has built its tables there (README): the rows
-- that the code reads by fixed id. Each is inserted only when its id is free.
-- The companies that agents' concierge requests (agents RequestConciergeCall) and the US Inspect
-- lead sheets (admin UploadUSInspectLeads) are filed under.
insert into billablegroups (dtype, id, companyname, accountstatus, signupdate, radius, radiusunit, referredbyid, tier,
  ashi, cmi, distributor, eandoprogram, facebookposting, fpfs, internachi, kencompton, mic, nahi, ohai, oneononecomplete,
  poweruserconference2013, radalink, rtterritoryholder, webhosting)
values ('BillableGroup', 127317987, 'Agent Concierge', 0, now(), 50, 'mi', 0, 0,
  false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false),
  ('BillableGroup', 46193480, 'US Inspect', 0, now(), 50, 'mi', 0, 0,
  false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false)
on conflict (id) do nothing;
-- The user that every product sale of the lead status reports is credited to (admin/leads
-- UploadLeadStatusReports), no login; the id sequence is moved past it.
insert into users (id, username, role, active, firstname, lastname, handlesinspectors, handlestechnicians,
  internationalcalls, opener, closer, newleadsperday)
values (1161, 'leadsales', 'employee', false, 'Lead', 'Sales', false, false, false, 0, 0, 0)
on conflict (id) do nothing;
select setval('hibernate_sequence', 1161) where (select last_value from hibernate_sequence) < 1161;
-- The lead products of those reports, by the keys of UploadLeadStatusReports.getProductMapping.
insert into leadproducts (id, productname, producttype, active, closefactor, cost, inspectorcommission, rwscommission)
values (122700301, 'TV - DIRECTV', 'TV', true, 1, 0, 0, 0), (152264814, 'Internet', 'Internet', true, 1, 0, 0, 0),
  (152264929, 'Cable', 'TV', true, 1, 0, 0, 0), (152264958, 'Phone', 'Phone', true, 1, 0, 0, 0),
  (128901100, 'Alarm', 'Alarm', true, 1, 0, 0, 0)
on conflict (id) do nothing;
-- The flyer templates: a blank one-page PDF each, drawn on by the program. The agent CPE certificate
-- and rebate (pdf/CPECertificate, agents CPEFiles), the custom RecallTrak agent flyers by print option
-- (inspectors CustomRTAgentFlier), the measurement checklist that MetAnAgentCampaign links to (GetFlier).
insert into imagewrapper (id, filename, filebytes)
select id, name || '.pdf', convert_to('%PDF-1.4
1 0 obj <</Type/Catalog/Pages 2 0 R>> endobj
2 0 obj <</Type/Pages/Kids[3 0 R]/Count 1>> endobj
3 0 obj <</Type/Page/Parent 2 0 R/MediaBox[0 0 612 792]>> endobj
trailer <</Root 1 0 R>>
%%EOF
', 'UTF8')
from (values (319714646, 'CPECertificate'), (319720117, 'CPERebate'), (14590970, 'Do-It-Yourself'),
  (14591365, 'Do-It-Yourself Canada'), (14590506, 'Professional'), (14590613, 'Professional Canada'),
  (342999336, 'MeasurementChecklist')) as flyer (id, name)
on conflict (id) do nothing;
-- The CPE logos that agents download (agents CPEFiles): the flyer's large thumbnail, a 1x1 PNG.
insert into imagewrapper (id, filename, filebytes)
values (319720142, 'CPELogo.png', decode('iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==', 'base64')),
  (319720148, 'CPELogo2.png', decode('iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==', 'base64'))
on conflict (id) do nothing;
insert into newflyerinfo (id, name, franchise, numpages, pdf_id)
select id, replace(filename, '.pdf', ''), 'ISG', 1, id from imagewrapper
where id in (319714646, 319720117, 14590970, 14591365, 14590506, 14590613, 342999336)
on conflict (id) do nothing;
insert into newflyerinfo (id, name, franchise, numpages, largethumbnail_id)
select id, replace(filename, '.png', ''), 'ISG', 0, id from imagewrapper where id in (319720142, 319720148)
on conflict (id) do nothing;
-- The contractor that quote requests are delivered to by API (ContractorNetworkCampaign
-- deliverQuoteRequests: the referrals to the contractor of this id).
insert into contractor (id, companyname, bulk) values (494234662, 'OCC', false) on conflict (id) do nothing;
-- The SMART extended service, off until an employee sets it up: the extended-services job reads the first
-- day of its marketing emails when it loads (ExtendedServicesController), the inspector commissions count
-- its accounts (InspectorCommissionUtility) and the inspectors' resources page links to its day-30 email.
insert into extendedservice (id, name, serviceid, active, cost, signupgraceperiod, marketingemail, marketingemailsubject)
values (159325952, 'SMART', 'smart', false, 0, 0, 'smart@service.example', 'SMART') on conflict (id) do nothing;
insert into extendedservice_marketingemails (extendedservice_id, mapkey, element) values (159325952, 30, 'SMART offer')
on conflict do nothing;
