/*
 * Weekly summary variant that supplies its own spreadsheet name and filters accounts with an
 * INEQUALITY criterion against the SERVICE_TECHNICIAN account type.
 */
package net.telrenor.reports;

import net.telrenor.data.company.BillableGroup;
import net.rws.common.util.SearchCriteria;

public class InspectorWeeklyReportsGenerator extends WeeklyReportsGenerator
{
    @Override
    protected String getSpreadSheetName()
    {
        return "RWSISG Weekly Summary";
    }
    
    @Override
    protected SearchCriteria getAccountTypeCriteria()
    {
        return new SearchCriteria("accountType", BillableGroup.AccountType.SERVICE_TECHNICIAN, SearchCriteria.searchTypes.INEQUALITY);
    }
}
