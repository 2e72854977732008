/*
 * Backs the pages of an agent email campaign for one company per HTTP session. It lists agents and
 * sent email events through lazy data models, creates and edits agents, and stores the company's
 * campaign settings: header and banner images, Mandrill and SendGrid API keys, import flags and
 * disabled templates. It also builds PrimeFaces charts and Excel downloads of their data. init
 * loads everything for the session's company, and each action opens its own PersistenceInterface,
 * closes it in a finally block, then posts a FacesMessage. The userId field is null for employees
 * and inspector admins; otherwise it limits every agent and event query to agents that user
 * created.
 */
package net.telrenor.jsf.inspectors;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.faces.application.FacesMessage;
import javax.faces.bean.ManagedBean;
import javax.faces.bean.SessionScoped;
import javax.faces.context.FacesContext;
import javax.faces.model.SelectItem;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.telrenor.campaigns.MetAnAgentCampaign;
import net.telrenor.data.EmailEvent;
import net.telrenor.data.company.BillableGroup;
import net.telrenor.data.company.MetAnAgentConfig;
import net.telrenor.data.export.PersistenceInterface;
import net.telrenor.data.export.recallchek.SendEmail;
import net.telrenor.data.export.recallchek.SendMandrillEmail;
import net.telrenor.data.mandrill.Domain;
import net.telrenor.data.mandrill.SendError;
import net.telrenor.dto.metanagent.AgentDTO;
import net.telrenor.dto.metanagent.EmailEventClickDTO;
import net.telrenor.dto.metanagent.EmailEventDTO;
import net.telrenor.dto.metanagent.EmailTemplateDTO;
import net.telrenor.dto.metanagent.LazyEmailEvent;
import net.telrenor.dto.metanagent.LazyMetAnAgent;
import net.telrenor.dto.metanagent.UserLinksDTO;
import net.telrenor.reports.ReportsGenerator;
import net.telrenor.servlets.ISGServletConstants;
import net.telrenor.servlets.recallchek.ServletConstants;
import net.telrenor.users.User;
import net.telrenor.util.DatabaseRoutines;
import net.rws.common.CommonBean;
import net.rws.common.FormatUtility;
import net.rws.common.ValidationUtility;
import net.rws.common.data.ImageWrapper;
import net.rws.common.util.CryptoUtility;
import net.rws.common.util.HttpUtil;
import net.rws.common.util.ImageUtility;
import net.rws.common.util.JSFUtil;
import net.rws.common.util.SearchCriteria;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.primefaces.PrimeFaces;
import org.primefaces.component.datatable.DataTable;
import org.primefaces.event.FileUploadEvent;
import org.primefaces.event.TabChangeEvent;
import org.primefaces.model.LazyDataModel;
import org.primefaces.model.chart.Axis;
import org.primefaces.model.chart.AxisType;
import org.primefaces.model.chart.BarChartModel;
import org.primefaces.model.chart.ChartSeries;
import org.primefaces.model.chart.DateAxis;
import org.primefaces.model.chart.HorizontalBarChartModel;
import org.primefaces.model.chart.LineChartModel;
import org.primefaces.model.chart.PieChartModel;

/**
 * Session scoped, so one instance lives across all requests of a session and its fields carry the
 * selected company, filters, form-bound agent and chart state between page actions;
 * MetAnAgentUpload and MetAnAgentCustomContent receive this instance.
 */
@ManagedBean
@SessionScoped
public class MetAnAgent extends CommonBean implements Serializable
{

    private static final long serialVersionUID = 2275757352593400725L;

    private static Logger log = Logger.getLogger(MetAnAgent.class);

    /**
     * Semicolon-separated recipient string that sendEmailHeaderRequest splits with
     * SendEmail.getEmailList before sending.
     */
    private static final String EMAIL_HEADER_REQUEST_RECIPIENTS = "staff1@mail.example; staff2@mail.example; design@mail.example";

    /**
     * initializeTemplates builds previews numbered 1 to this value, and enableTemplate finds a
     * template's DTO at index number minus one, so the list order must match the numbering.
     */
    private static final int NUM_EMAIL_TEMPLATES = 15;

    /**
     * These strings are both the values chartType is compared against in updateChart,
     * getReportHeadings and getReport and the titles or labels shown; the chart type also becomes
     * the download file name.
     */
    private static final String CHART_EMAILS_SENT_BY_DAY = "Emails Sent by Day";
    private static final String CHART_EMAILS_SENT_BY_MONTH = "Emails Sent by Month";
    private static final String CHART_SIGNUPS_BY_DAY = "Signups by Day";
    private static final String CHART_SIGNUPS_BY_MONTH = "Signups by Month";
    private static final String CHART_SIGNUPS_BY_REP = "Signups by Rep";
    private static final String CHART_OPEN_RATE = "Open Rate";
    private static final String CHART_AGENT_BY_STATUS = "Agents by Status";

    /**
     * Rebuilt as a new LazyMetAnAgent whenever the company, search text or agent set changes; the
     * view's agents table pages through it.
     */
    private LazyDataModel<AgentDTO> agents;
    /**
     * Events for the main events table, optionally filtered by emailEventAgent; agentEvents is a
     * separate model so the per-agent dialog does not disturb this filter.
     */
    private LazyDataModel<EmailEventDTO> events;
    private LazyDataModel<EmailEventDTO> agentEvents;
    private List<EmailTemplateDTO> templates;
    private List<UserLinksDTO> userLinks;

    private List<SelectItem> availableAgents;

    /**
     * Zero until init first runs; init compares it with the session's company id to decide whether
     * to reload.
     */
    private long companyId;
    /**
     * Null means no creator filter; otherwise each query adds a createdby_id condition with this
     * value.
     */
    private Long userId;
    /**
     * Passed to LazyMetAnAgent; only read from the session for users who are neither employees nor
     * inspector admins, so for those it keeps its prior value.
     */
    private boolean limitSearchResults;
    /**
     * Agent bound to the create and edit forms; saveAgent and updateAgent replace it with a blank
     * instance so the form clears afterwards, and manageAgent fills it with a loaded agent.
     */
    private net.telrenor.data.agentmarketing.MetAnAgent agent; 
    /**
     * Agent id used to filter the events table; null shows events for all agents in scope.
     */
    private Long emailEventAgent;
    private String searchAgent;

    /**
     * True only when a stored config exists and has an email header image; see
     * initializeConfigurationComplete.
     */
    private boolean configurationComplete = false;
    private boolean isEmployee = false;
    private boolean isInspectorAdmin = false;

    /**
     * emailHeaderId and the two API keys mirror the stored config after each refreshConfiguration;
     * the key fields are also bound to inputs that the save methods write back.
     */
    private Long emailHeaderId;
    private String mandrillAPIKey = null;
    private String sendGridAPIKey = null;

    /**
     * Bound to checkboxes; updateImportFromBAM and updateImportFromInspections copy the current
     * value into the stored config.
     */
    private boolean importFromBAM;
    private boolean importFromInspections;

    /**
     * After updateChart at most one of these three models is non-null, which is how the view and
     * getChartReport know which chart is shown.
     */
    private LineChartModel lineChartModel;
    private BarChartModel barChartModel;
    private PieChartModel pieChartModel;
    private String chartType = CHART_EMAILS_SENT_BY_DAY;
    /**
     * Days back from today that the charts cover; 365 is treated specially by getChartStartDate.
     */
    private int chartDuration = 7;
    /**
     * Raw query rows of the last emails-sent chart; only the two emails-sent builders set it, so
     * other chart types leave the previous value.
     */
    private List<Object[]> chartData;

    /**
     * Per-link click counts for the event chosen in showEmailEventClicks.
     */
    private List<EmailEventClickDTO> emailEventClicks;

    /**
     * Both helpers are created on first access by their getters and given this bean.
     */
    private MetAnAgentUpload metAnAgentUpload;
    private MetAnAgentCustomContent customContent;

    /**
     * After refreshMandrillDomains exactly one of these is set: the domain list on success or an
     * error text otherwise.
     */
    private List<Domain> mandrillDomains;
    private String mandrillDomainsError;

    /**
     * Loads all page state for the session's company, skipping the work when that company is
     * already loaded so repeated page visits keep filters, search and chart choices.
     */
    public void init()
    {
        PersistenceInterface pi = null;
        // The Long is unboxed for the comparison below against the primitive companyId field.
        Long companyId = JSFUtil.getSessionLongValue("companyId");

        // A match means this session already holds the state for this company, so nothing is
        // rebuilt.
        if (companyId == getCompanyId())
        {
            return;
        }

        try
        {
            pi = new PersistenceInterface();

            // A fresh agent gives the create form empty fields for the new company.
            this.setAgent(new net.telrenor.data.agentmarketing.MetAnAgent());
            this.setCompanyId(JSFUtil.getSessionLongValue("companyId"));
            // Filters from a previously loaded company are cleared so the new models are not
            // narrowed by an agent id or search text that belongs elsewhere.
            this.setEmailEventAgent(null);
            this.setSearchAgent(null);
            // initializeUser must run first because every following step reads the userId it sets.
            initializeUser();
            initializeAgents(pi, getCompanyId(), getUserId());
            initializeEmailEvents(pi, getCompanyId(), getUserId(), getEmailEventAgent());
            initializeTemplates(pi, this.getCompanyId());
            initializeConfigurationComplete(pi, this.getCompanyId());
            initializeUserLinks(pi, this.getCompanyId());
            this.initializeAvailableAgents(pi);
            // updateChart runs its own queries with separate PersistenceInterface instances, so it
            // does not depend on pi.
            this.updateChart();
        }
        finally
        {
            if (pi != null)
            {
                pi.close();
            }
        }
    }

    /**
     * Builds the agent drop-down from active agents of the company, restricted to the current
     * user's agents when userId is set.
     */
    private void initializeAvailableAgents(PersistenceInterface pi)
    {
        List<SelectItem> availableAgents = new ArrayList<SelectItem>();
        // Empty when userId is null, so employees and inspector admins see agents from every
        // creator.
        String userIdQuery = this.getUserId() != null ? " and createdby_id=" + this.getUserId() : "";
        String query = "select id, firstname, lastname, status from metanagent where company_id=" + this.getCompanyId() + userIdQuery + " order by 2,3 asc";
        // Columns are id, first name, last name and status; order by 2,3 sorts by first name then
        // last name, and the id arrives as a BigInteger, hence the cast below.
        List<Object[]> agentInfos = pi.getSession().createSQLQuery(query).list();
        for (Object[] agentInfo : agentInfos)
        {
            long agentId = ((BigInteger) agentInfo[0]).longValue();
            String firstName = (String) agentInfo[1];
            String lastName = (String) agentInfo[2];
            String status = (String) agentInfo[3];

            // Status is filtered here rather than in SQL; any status other than exactly "Active",
            // including null, drops the agent.
            if (!"Active".equals(status))
            {
                continue;
            }

            availableAgents.add(new SelectItem(agentId, firstName + " " + lastName));
        }
        this.setAvailableAgents(availableAgents);
    }

    /**
     * Builds the list of public signup links, one per user of the company: the company contact
     * user first, then each active inspector, ordered by role descending and inspector name.
     */
    private void initializeUserLinks(PersistenceInterface pi, long companyId)
    {
        List<Object[]> inspectorInfos = pi.getSession().createSQLQuery("select u.id, i.inspectorname, u.role from inspectors i inner join users u on u.id=i.user_id where i.company=" + companyId + " and u.active is true order by u.role desc, i.inspectorname asc").list();

        // Matches the billablegroups row whose id is the company id, so it yields the company
        // contact user of this company itself.
        List<Object[]> companyUserInfos = pi.getSession().createSQLQuery("select u.id, c.contactname, u.role from billablegroups c inner join users u on u.id=c.user_id where c.id=" + companyId).list();

        List<UserLinksDTO> dtos = new ArrayList<UserLinksDTO>();
        for (Object[] companyUserInfo : companyUserInfos)
        {
            UserLinksDTO dto = null;
            String name = (String) companyUserInfo[1];
            String url = getPublicUrl(companyId, ((BigInteger) companyUserInfo[0]).longValue(), name);

            dto = new UserLinksDTO(name, url);
            dtos.add(dto);
        }
        // Inspector links follow the company link in the order the first query returned them.
        for (Object[] inspectorUserInfo : inspectorInfos)
        {
            UserLinksDTO dto = null;
            String name = (String) inspectorUserInfo[1];
            String url = getPublicUrl(companyId, ((BigInteger) inspectorUserInfo[0]).longValue(), name);

            dto = new UserLinksDTO(name, url);
            dtos.add(dto);
        }
        this.setUserLinks(dtos);
    }

    /**
     * Builds the public page address for one user, packing the user id, company id and contact
     * name into a single encoded id parameter.
     */
    private String getPublicUrl(long companyId, long userId, String name)
    {
        // The base comes from the app.url system property, falling back to the default shown when
        // the property is unset.
        String url = System.getProperty("app.url", "https://app.example") + "/isg/metanagent.xhtml";
        // For userId 42, companyId 7 and name Jo the encoded text is the USER_ID key with =42,
        // then &companyId=7&companyContact=Jo; the page receiving the link must decode it with the
        // same CryptoUtility.
        String idValue = CryptoUtility.encode(ISGServletConstants.USER_ID + "=" + userId + "&companyId=" + companyId + "&companyContact=" + name);

        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("id", idValue);

        // HttpUtil.getParameterString turns the one-entry map into the query string appended to
        // the base.
        url += HttpUtil.getParameterString(parameters);

        return url;
    }

    /**
     * Sets the role flags from the session role and decides whether results are limited to the
     * current user's agents.
     */
    private void initializeUser()
    {
        String userRole = JSFUtil.getSessionStringValue("userRole");
        boolean isEmployee = ServletConstants.EMPLOYEE_ROLES.contains(userRole);
        boolean isInspectorAdmin = "inspectoradmin".equals(userRole);

        this.setEmployee(isEmployee);
        this.setInspectorAdmin(isInspectorAdmin);

        // Users who are neither employees nor inspector admins only see agents they created, so
        // their session user id becomes the filter.
        if (!isEmployee && !isInspectorAdmin)
        {
            this.setUserId(JSFUtil.getSessionLongValue(ISGServletConstants.USER_ID));
            this.setLimitSearchResults(JSFUtil.getSessionBooleanValue("inspectorLimitSearchResults", false));
        }
        else
        {
            // Employees and inspector admins get no creator filter.
            this.setUserId(null);
        }
    }

    /**
     * Copies the stored config into the bean's fields; with no config the key fields become null
     * and both import flags false.
     */
    private void initializeConfigurationComplete(PersistenceInterface pi, long companyId)
    {
        MetAnAgentConfig config = getMetAnAgentConfig(pi, companyId);
        boolean configurationComplete = true;

        // Each step can only keep or clear the flag, so it ends true only when every condition
        // held.
        configurationComplete = configurationComplete && (config != null);
        configurationComplete = configurationComplete && (config.getEmailHeader() != null);

        this.setConfigurationComplete(configurationComplete);
        // emailHeaderId is null both when there is no config and when the config has no header.
        this.setEmailHeaderId(config != null && config.getEmailHeader() != null ? config.getEmailHeader().getId() : null);
        this.setMandrillAPIKey(config != null ? config.getMandrillAPIKey() : null);
        this.setSendGridAPIKey(config != null ? config.getSendGridAPIKey() : null);
        this.setImportFromBAM(config != null ? config.isImportFromBAM() : false);
        this.setImportFromInspections(config != null ? config.isImportFromInspections() : false);
    }

    /**
     * Finds the company's campaign config through the company association; returns the first
     * match, or null when the company has none.
     */
    private MetAnAgentConfig getMetAnAgentConfig(PersistenceInterface pi, long companyId)
    {
        List<SearchCriteria> constraints = new ArrayList<SearchCriteria>();
        List<MetAnAgentConfig> configs = null;

        // The ALIAS criterion joins the company association so the next criterion can test
        // company.id.
        constraints.add(new SearchCriteria("company", "company", SearchCriteria.searchTypes.ALIAS));
        constraints.add(new SearchCriteria("company.id", companyId, SearchCriteria.searchTypes.EQUALITY));

        configs = (List<MetAnAgentConfig>) pi.searchClassByCriteria(MetAnAgentConfig.class, constraints);

        return configs.size() >= 1 ? configs.get(0) : null;
    }

    /**
     * Builds an unsaved agent whose names are placeholder tokens, so template previews show the
     * tokens instead of a real agent's data.
     */
    private net.telrenor.data.agentmarketing.MetAnAgent getDummyAgent()
    {
        net.telrenor.data.agentmarketing.MetAnAgent dummyAgent = new net.telrenor.data.agentmarketing.MetAnAgent();

        dummyAgent.setFirstName("$AGENT_FIRST_NAME");
        dummyAgent.setLastName("$AGENT_LAST_NAME");

        return dummyAgent;
    }

    /**
     * Rebuilds the preview list with one DTO per template number, each marked enabled unless its
     * number is in the company's disabled list.
     */
    public void initializeTemplates(net.rws.common.data.PersistenceInterface pi, long companyId)
    {
        List<EmailTemplateDTO> templates = new ArrayList<EmailTemplateDTO>();
        EmailTemplateDTO dto = null;
        BillableGroup company = DatabaseRoutines.getObjectById(pi, companyId, BillableGroup.class);
        net.telrenor.data.agentmarketing.MetAnAgent dummyAgent = getDummyAgent();
        // A company without config has no disabled templates, so every template starts enabled.
        List<Integer> disabledTemplates = company.getMetAnAgentConfig() != null ? company.getMetAnAgentConfig().getDisabledTemplates() : new ArrayList<Integer>();

        for (int i = 1; i <= NUM_EMAIL_TEMPLATES; i++)
        {
            // The campaign produces the query string each preview page needs, built for the
            // placeholder agent rather than a real one.
            String parameterString = MetAnAgentCampaign.getInstance().getParameterString(pi, company, dummyAgent, i);

            // For i = 3 the preview path is /isg/emails/metagent/v1/3.jsp followed by the
            // parameter string, and the DTO is disabled if 3 is in disabledTemplates.
            dto = new EmailTemplateDTO("" + i, "/isg/emails/metagent/v1/" + i + ".jsp" + parameterString, !disabledTemplates.contains(i));
            templates.add(dto);
        }
        this.setTemplates(templates);
    }

    /**
     * Sets the agent filter for the events table, then rebuilds the table through the no-argument
     * overload.
     */
    public void updateEmailEvents(long emailEventAgent)
    {
        this.setEmailEventAgent(emailEventAgent);
        updateEmailEvents();
    }

    /**
     * Rebuilds the events model with the current filters and resets the events data table.
     */
    public void updateEmailEvents()
    {
        // The table is looked up by its client id before the rebuild; the view must contain
        // emailEventsForm:events.
        DataTable dataTable = (DataTable) FacesContext.getCurrentInstance().getViewRoot().findComponent("emailEventsForm:events");
        PersistenceInterface pi = null;

        try
        {
            pi = new PersistenceInterface();
            initializeEmailEvents(pi, this.getCompanyId(), this.getUserId(), this.getEmailEventAgent());
        }
        finally
        {
            if (pi != null)
            {
                pi.close();
            }
        }
        // Reset sends the table back to its first page and clears its sort state, since the old
        // page index may not exist in the new filtered result.
        dataTable.reset();
    }

    /**
     * Only builds the lazy model; LazyEmailEvent runs its queries when the table requests a page.
     */
    private void initializeEmailEvents(PersistenceInterface pi, long companyId, Long userId, Long emailEventAgent)
    {
        LazyDataModel<EmailEventDTO> events = new LazyEmailEvent(companyId, userId, emailEventAgent);
        this.setEvents(events);
    }

    /**
     * The current limit flag and search text are passed on, so a search stays in effect after
     * agents are saved or updated.
     */
    private void initializeAgents(PersistenceInterface pi, long companyId, Long userId)
    {
        LazyDataModel<AgentDTO> agents = new LazyMetAnAgent(companyId, userId, isLimitSearchResults(), getSearchAgent());
        this.setAgents(agents);
    }

    /**
     * Options come straight from the entity's constant, so the status choices match the values the
     * entity defines.
     */
    public String[] getStatusOptions()
    {
        return net.telrenor.data.agentmarketing.MetAnAgent.STATUS_OPTIONS;
    }

    /**
     * Saves the form-bound agent as a new agent of the current company, then refreshes the agent
     * table and drop-down.
     */
    public void saveAgent()
    {
        PersistenceInterface pi = null;
        FacesMessage message = null;
        BillableGroup company = null;
        User user = null;

        try
        {
            pi = new PersistenceInterface();
            company = DatabaseRoutines.getObjectById(pi, this.getCompanyId(), BillableGroup.class);
            // The creator is the session user even for employees and inspector admins, whose
            // userId field is null.
            user = DatabaseRoutines.getObjectById(pi, JSFUtil.getSessionLongValue(ISGServletConstants.USER_ID), User.class);

            // Company and creator are set on the form-bound instance just before saving, so the
            // form itself does not need to supply them.
            this.getAgent().setCompany(company);
            this.getAgent().setCreatedBy(user);
            pi.save(this.getAgent());
            // Flushing writes the insert before the drop-down query below runs native SQL in the
            // same session, so the new agent appears in it.
            pi.flush();
            // Replacing the agent after saving keeps the saved instance out of the form and leaves
            // the create form empty.
            this.setAgent(new net.telrenor.data.agentmarketing.MetAnAgent());
            message = new FacesMessage("Success", "Agent Created");
            initializeAgents(pi, this.getCompanyId(), getUserId());
            this.initializeAvailableAgents(pi);
        }
        finally
        {
            if (pi != null)
            {
                pi.close();
            }
        }
        // The message is added after the finally block, so it is only reached when the save and
        // refresh did not throw.
        FacesContext.getCurrentInstance().addMessage(null, message);
    }

    /**
     * Writes back edits to the agent loaded by manageAgent, refreshes the agent lists and closes
     * the edit dialog.
     */
    public void updateAgent()
    {
        PersistenceInterface pi = null;

        try
        {
            pi = new PersistenceInterface();
            // The agent was loaded through a PersistenceInterface that manageAgent already closed,
            // so update attaches it to this new session before the flush writes the change.
            pi.getSession().update(this.getAgent());
            pi.flush();
            initializeAgents(pi, this.getCompanyId(), getUserId());
            this.initializeAvailableAgents(pi);
            // The lists are refreshed before the form agent is replaced, so the queries see the
            // flushed edit.
            this.setAgent(new net.telrenor.data.agentmarketing.MetAnAgent());
        }
        finally
        {
            if (pi != null)
            {
                pi.close();
            }
        }
        // The script hides the dialog on the client only after the update finished without an
        // exception.
        FacesContext.getCurrentInstance().addMessage(null, new FacesMessage("Success: Agent Updated", "Agent Updated"));
        PrimeFaces.current().executeScript("PF('manageAgentDialog').hide()");
    }

    /**
     * Loads an agent into the form-bound field and opens the edit dialog for it.
     */
    public void manageAgent(long agentId)
    {
        PersistenceInterface pi = null;
        net.telrenor.data.agentmarketing.MetAnAgent agent = null;
        try
        {
            pi = new PersistenceInterface();
            agent = DatabaseRoutines.getObjectById(pi, agentId, net.telrenor.data.agentmarketing.MetAnAgent.class);

            this.setAgent(agent);
        }
        finally
        {
            if (pi != null)
            {
                pi.close();
            }
        }
        // Resetting form2 drops values left from an earlier submission so the dialog shows the
        // newly loaded agent's values.
        PrimeFaces.current().resetInputs(new String[]
        { "form2" });
        PrimeFaces.current().executeScript("PF('manageAgentDialog').show()");
        PrimeFaces.current().executeScript("centerPopup(document.getElementById('form2:manageAgentDialog'))");
    }

    /**
     * Stores an uploaded email header image in the company's config, creating the config when the
     * company has none, then reloads the config fields.
     */
    public void handleEmailHeaderUpload(FileUploadEvent event)
    {
        PersistenceInterface pi = null;
        MetAnAgentConfig config = null;
        BillableGroup company = null;
        ImageWrapper imageWrapper = null;
        // The image is resized from the upload bytes before any database work, and only the
        // resized bytes are stored.
        byte[] imageBytes = ImageUtility.sizeImage(event.getFile().getContent(), 10000, 600);

        try
        {
            pi = new PersistenceInterface();
            config = getMetAnAgentConfig(pi, this.getCompanyId());
            // A missing config is created and linked to the company, the same pattern every
            // settings save in this bean uses.
            if (config == null)
            {
                company = DatabaseRoutines.getObjectById(pi, this.getCompanyId(), BillableGroup.class);
                config = new MetAnAgentConfig(company);
                company.setMetAnAgentConfig(config);
            }
            // An existing header wrapper is rewritten in place with saveFile, keeping its
            // identity; otherwise a new wrapper is created and attached.
            if (config.getEmailHeader() != null)
            {
                config.getEmailHeader().saveFile(imageBytes, event.getFile().getFileName());
            }
            else
            {
                imageWrapper = new ImageWrapper(imageBytes, event.getFile().getFileName());
                config.setEmailHeader(imageWrapper);
            }
        }
        finally
        {
            if (pi != null)
            {
                pi.close();
            }
        }
        FacesContext.getCurrentInstance().addMessage(null, new FacesMessage("Success: Email Header Uploaded", null));
        // Reloading makes configurationComplete and emailHeaderId reflect the new header, since a
        // header is what completes the configuration.
        this.refreshConfiguration();
    }

    /**
     * Same flow as the header upload for the CPE banner, except the uploaded bytes are stored
     * without resizing and the completion flag does not depend on it.
     */
    public void handleCPECertificationBannerUpload(FileUploadEvent event)
    {
        PersistenceInterface pi = null;
        MetAnAgentConfig config = null;
        BillableGroup company = null;
        ImageWrapper imageWrapper = null;

        try
        {
            pi = new PersistenceInterface();
            config = getMetAnAgentConfig(pi, this.getCompanyId());
            if (config == null)
            {
                company = DatabaseRoutines.getObjectById(pi, this.getCompanyId(), BillableGroup.class);
                config = new MetAnAgentConfig(company);
                company.setMetAnAgentConfig(config);
            }
            if (config.getCpeCertificationBanner() != null)
            {
                config.getCpeCertificationBanner().saveFile(event.getFile().getContent(), event.getFile().getFileName());
            }
            else
            {
                imageWrapper = new ImageWrapper(event.getFile().getContent(), event.getFile().getFileName());
                config.setCpeCertificationBanner(imageWrapper);
            }
        }
        finally
        {
            if (pi != null)
            {
                pi.close();
            }
        }
        FacesContext.getCurrentInstance().addMessage(null, new FacesMessage("Success: CPE Banner Uploaded", null));
        this.refreshConfiguration();
    }

    /**
     * Saves the bound Mandrill key into the company's config, creating the config if needed, then
     * reloads the fields and the domain status.
     */
    public void saveMandrillAPIKey()
    {
        PersistenceInterface pi = null;
        MetAnAgentConfig config = null;
        BillableGroup company = null;

        try
        {
            pi = new PersistenceInterface();
            config = getMetAnAgentConfig(pi, this.getCompanyId());
            if (config == null)
            {
                company = DatabaseRoutines.getObjectById(pi, this.getCompanyId(), BillableGroup.class);
                config = new MetAnAgentConfig(company);
                company.setMetAnAgentConfig(config);
            }
            // The value comes from the field bound to the input, so it is whatever the user
            // submitted, including an empty or null value.
            config.setMandrillAPIKey(this.getMandrillAPIKey());
        }
        finally
        {
            if (pi != null)
            {
                pi.close();
            }
        }
        FacesContext.getCurrentInstance().addMessage(null, new FacesMessage("Success: Mandrill API Key Set", null));
        // Reloading first makes getMandrillAPIKey return the stored key, which
        // refreshMandrillDomains then uses for its call.
        this.refreshConfiguration();
        this.refreshMandrillDomains();
    }

    /**
     * Same flow as saveMandrillAPIKey for the SendGrid key, without any domain lookup.
     */
    public void saveSendGridAPIKey()
    {
        PersistenceInterface pi = null;
        MetAnAgentConfig config = null;
        BillableGroup company = null;

        try
        {
            pi = new PersistenceInterface();
            config = getMetAnAgentConfig(pi, this.getCompanyId());
            if (config == null)
            {
                company = DatabaseRoutines.getObjectById(pi, this.getCompanyId(), BillableGroup.class);
                config = new MetAnAgentConfig(company);
                company.setMetAnAgentConfig(config);
            }
            config.setSendGridAPIKey(this.getSendGridAPIKey());
        }
        finally
        {
            if (pi != null)
            {
                pi.close();
            }
        }
        FacesContext.getCurrentInstance().addMessage(null, new FacesMessage("Success: SendGrid API Key Set", null));
        this.refreshConfiguration();
    }

    /**
     * Reloads the config-derived fields with a fresh PersistenceInterface so the bean shows what
     * was stored by the save that came before.
     */
    private void refreshConfiguration()
    {
        PersistenceInterface pi = null;

        try
        {
            pi = new PersistenceInterface();
            initializeConfigurationComplete(pi, this.getCompanyId());
        }
        finally
        {
            if (pi != null)
            {
                pi.close();
            }
        }
    }

    /**
     * Sends a plain notice that this company wants a custom email header; nothing is stored in the
     * database.
     */
    public void sendEmailHeaderRequest()
    {
        String subject = "Met An Agent Email Header Request for Inspection Company " + this.getCompanyId();
        String body = "The user account associated with ExampleCo Comany Id " + this.getCompanyId() + " has requested a custom email header for the Met an Agent Campaign.<br/><br/>Please notify the inspector once the Email Header has been uploaded.";

        // Sent through the Mandrill helper from the fixed address to the split recipient list,
        // with an empty list as the fourth argument; subject and body carry the company id.
        SendEmail.sendMandrillHtmlEmail("info@mail.example", "info@mail.example", SendEmail.getEmailList(EMAIL_HEADER_REQUEST_RECIPIENTS), new ArrayList<String>(), subject, body);
        FacesContext.getCurrentInstance().addMessage(null, new FacesMessage("Success: Email Header Request Sent", null));
    }

    /**
     * Asks the campaign to send an existing email event again to the given agent, then rebuilds
     * the events model and reports success or failure from the campaign's result.
     */
    public void resendEmail(long emailEventId, long agentId)
    {
        PersistenceInterface pi = null;
        EmailEvent emailEvent = null;
        net.telrenor.data.agentmarketing.MetAnAgent agent = null;
        boolean sent = false;

        try
        {
            pi = new PersistenceInterface();
            emailEvent = DatabaseRoutines.getObjectById(pi, emailEventId, EmailEvent.class);
            agent = DatabaseRoutines.getObjectById(pi, agentId, net.telrenor.data.agentmarketing.MetAnAgent.class);
            // The campaign returns whether the send succeeded, which selects the message shown
            // below.
            sent = MetAnAgentCampaign.getInstance().resendEmail(pi, emailEvent, agent);
            // Flushing writes any changes made by the resend before the events model is rebuilt.
            pi.flush();
            initializeEmailEvents(pi, getCompanyId(), getUserId(), this.getEmailEventAgent());
        }
        finally
        {
            if (pi != null)
            {
                pi.close();
            }
        }
        // The message is chosen only after the persistence work closed, so an exception above
        // skips both messages.
        if (sent)
        {
            FacesContext.getCurrentInstance().addMessage(null, new FacesMessage("Success: Email Sent", null));
        }
        else
        {
            FacesContext.getCurrentInstance().addMessage(null, new FacesMessage("Error: Failed to Send Email", null));
        }
    }

    /**
     * Stores the enabled state already held by the template's DTO, adding its number to the
     * disabled list or removing it.
     */
    public void enableTemplate(int templateNumber)
    {
        // Template numbers start at 1 and the list at index 0, so template 4 is read at index 3.
        EmailTemplateDTO dto = this.getTemplates().get(templateNumber - 1);
        PersistenceInterface pi = null;
        BillableGroup company = null;
        MetAnAgentConfig config = null;
        String message = null;

        try
        {
            // This one uses the named recalls PersistenceInterface and reaches the config through
            // the company association instead of getMetAnAgentConfig.
            pi = new PersistenceInterface("recalls");

            company = DatabaseRoutines.getObjectById(pi, this.getCompanyId(), BillableGroup.class);
            config = company.getMetAnAgentConfig();
            if (config == null)
            {
                config = new MetAnAgentConfig(company);
                company.setMetAnAgentConfig(config);
            }
            // The DTO's flag holds the wanted state, so true means the number must leave the
            // disabled list.
            if (dto.isEnabled())
            {
                // The cast selects remove(Object): without it remove(4) would remove the element
                // at index 4 rather than the number 4.
                config.getDisabledTemplates().remove((Integer) templateNumber);
                message = "Success: Template " + templateNumber + " Enabled";
            }
            else
            {
                // The contains check keeps the disabled list free of duplicates when a template is
                // disabled twice.
                if (!config.getDisabledTemplates().contains(templateNumber))
                {
                    config.getDisabledTemplates().add(templateNumber);
                }
                message = "Success: Template " + templateNumber + " Disabled";
            }
        }
        finally
        {
            if (pi != null)
            {
                pi.close();
            }
        }
        FacesContext.getCurrentInstance().addMessage(null, new FacesMessage(message, null));
    }

    /**
     * Copies the bound BAM import flag into the company's config, creating the config when
     * missing, then reloads the fields.
     */
    public void updateImportFromBAM()
    {
        PersistenceInterface pi = null;
        MetAnAgentConfig config = null;
        BillableGroup company = null;

        try
        {
            pi = new PersistenceInterface();
            config = getMetAnAgentConfig(pi, this.getCompanyId());
            if (config == null)
            {
                company = DatabaseRoutines.getObjectById(pi, this.getCompanyId(), BillableGroup.class);
                config = new MetAnAgentConfig(company);
                company.setMetAnAgentConfig(config);
            }
            config.setImportFromBAM(isImportFromBAM());
        }
        finally
        {
            if (pi != null)
            {
                pi.close();
            }
        }
        // The message shows the new value as true or false.
        FacesContext.getCurrentInstance().addMessage(null, new FacesMessage("Success: Import from BAM set to " + isImportFromBAM(), null));
        this.refreshConfiguration();
    }

    /**
     * Same flow as updateImportFromBAM for the inspections import flag.
     */
    public void updateImportFromInspections()
    {
        PersistenceInterface pi = null;
        MetAnAgentConfig config = null;
        BillableGroup company = null;

        try
        {
            pi = new PersistenceInterface();
            config = getMetAnAgentConfig(pi, this.getCompanyId());
            if (config == null)
            {
                company = DatabaseRoutines.getObjectById(pi, this.getCompanyId(), BillableGroup.class);
                config = new MetAnAgentConfig(company);
                company.setMetAnAgentConfig(config);
            }
            config.setImportFromInspections(isImportFromInspections());
        }
        finally
        {
            if (pi != null)
            {
                pi.close();
            }
        }
        FacesContext.getCurrentInstance().addMessage(null, new FacesMessage("Success: Inspection Import set to " + isImportFromInspections(), null));
        this.refreshConfiguration();
    }

    /**
     * Builds the model for the selected chart type, stores it in the matching field with the other
     * two cleared, and asks PrimeFaces to re-render the chart components.
     */
    public void updateChart()
    {
        LineChartModel lineChartModel = null;
        BarChartModel barChartModel = null;
        PieChartModel pieChartModel = null;

        // Each branch sets exactly one model; a chartType matching no constant leaves all three
        // null.
        if (CHART_EMAILS_SENT_BY_DAY.equals(this.getChartType()))
        {
            lineChartModel = getEmailsSentByDayChart();
            barChartModel = null;
            pieChartModel = null;
        }
        else if (CHART_EMAILS_SENT_BY_MONTH.equals(this.getChartType()))
        {
            lineChartModel = null;
            barChartModel = getEmailsSentByMonthChart();
            pieChartModel = null;
        }
        else if (CHART_SIGNUPS_BY_DAY.equals(this.getChartType()))
        {
            lineChartModel = getSignupsByDayChart();
            barChartModel = null;
            pieChartModel = null;
        }
        else if (CHART_SIGNUPS_BY_MONTH.equals(this.getChartType()))
        {
            lineChartModel = null;
            barChartModel = getSignupsByMonthChart();
            pieChartModel = null;
        }
        else if (CHART_SIGNUPS_BY_REP.equals(this.getChartType()))
        {
            lineChartModel = null;
            barChartModel = getSignupsByRepChart();
            pieChartModel = null;
        }
        else if (CHART_OPEN_RATE.equals(this.getChartType()))
        {
            lineChartModel = null;
            barChartModel = null;
            pieChartModel = getOpenRateChart();
        }
        else if (CHART_AGENT_BY_STATUS.equals(this.getChartType()))
        {
            lineChartModel = null;
            barChartModel = null;
            pieChartModel = getAgentsByStatus();
        }
        // All three fields are always assigned, so a model from the previous chart type never
        // lingers beside the new one.
        this.setLineChartModel(lineChartModel);
        this.setBarChartModel(barChartModel);
        this.setPieChartModel(pieChartModel);

        // Both the chartsForm components and the form8 components are refreshed, so the chart
        // shows current data in either place.
        PrimeFaces.current().ajax().update(new String[]
        { "chartsForm" });
        PrimeFaces.current().ajax().update(new String[]
        { "chartsForm" });
        PrimeFaces.current().ajax().update(new String[]
        { "form8:chartPanel2" });
        PrimeFaces.current().ajax().update(new String[]
        { "chartsForm:lineChart" });
        PrimeFaces.current().ajax().update(new String[]
        { "chartsForm:barChart" });
        PrimeFaces.current().ajax().update(new String[]
        { "chartsForm:pieChart" });
        PrimeFaces.current().ajax().update(new String[]
        { "chartsForm:chartType" });
        PrimeFaces.current().ajax().update(new String[]
        { "chartsForm:chartDuration" });

        PrimeFaces.current().ajax().update(new String[]
        { "form8:lineChart2" });
        PrimeFaces.current().ajax().update(new String[]
        { "form8:barChart2" });
        PrimeFaces.current().ajax().update(new String[]
        { "form8:pieChart2" });
        PrimeFaces.current().ajax().update(new String[]
        { "form8:chartType2" });
        PrimeFaces.current().ajax().update(new String[]
        { "form8:chartDuration2" });
    }

    /**
     * Adds one point per month from startDate up to now, using the query's count or 0, so months
     * without rows still appear as zero bars.
     */
    private void populateMonthSeries(ChartSeries chartSeries, List<Object[]> results, Date startDate)
    {
        DateTime dateIterator = new DateTime(startDate);
        Map<String, BigInteger> dateStringMap = this.getMonthStringMap(results);

        // The walk stops at the first month start that is not before now; with a start at the
        // beginning of a month and now two months later mid-month, it gives three points.
        while (dateIterator.isBeforeNow())
        {
            String dateIteratorString = FormatUtility.getMonthString(dateIterator.toDate());

            // Keys come from FormatUtility.getMonthString and must match the MM/yy keys built by
            // getMonthStringMap, or every month would show 0.
            if (dateStringMap.containsKey(dateIteratorString))
            {
                chartSeries.set(dateIteratorString, dateStringMap.get(dateIteratorString));
            }
            else
            {
                chartSeries.set(dateIteratorString, 0);
            }
            // Stepping by month keeps the start day; callers pass the first of a month.
            dateIterator = dateIterator.plusMonths(1);
        }
    }

    /**
     * Adds one point per day from startDate up to now, using the query's count or 0 for days with
     * no rows.
     */
    private void populateDateSeries(ChartSeries chartSeries, List<Object[]> results, Date startDate)
    {
        DateTime dateIterator = new DateTime(startDate);
        Map<String, BigInteger> dateStringMap = this.getDateStringMap(results);

        // For a 7-day duration the start is midnight seven days ago, and today's midnight is also
        // before now, so the series holds 8 points.
        while (dateIterator.isBeforeNow())
        {
            String dateIteratorString = FormatUtility.getDateSQLString(dateIterator.toDate());

            if (dateStringMap.containsKey(dateIteratorString))
            {
                chartSeries.set(dateIteratorString, dateStringMap.get(dateIteratorString));
            }
            else
            {
                chartSeries.set(dateIteratorString, 0);
            }
            dateIterator = dateIterator.plusDays(1);
        }
    }

    /**
     * Indexes rows shaped as count then date by the SQL date string, matching the keys
     * populateDateSeries looks up.
     */
    private Map<String, BigInteger> getDateStringMap(List<Object[]> results)
    {
        Map<String, BigInteger> dateStringMap = new HashMap<String, BigInteger>();

        for (Object[] result : results)
        {
            // The queries group by date, so each day occurs once and no entry is overwritten.
            dateStringMap.put(FormatUtility.getDateSQLString((Date) result[1]), (BigInteger) result[0]);
        }
        return dateStringMap;
    }

    /**
     * Indexes rows shaped as count, year, month by an MM/yy string; date_part returns its values
     * as Double, hence the casts.
     */
    private Map<String, BigInteger> getMonthStringMap(List<Object[]> results)
    {
        Map<String, BigInteger> dateStringMap = new HashMap<String, BigInteger>();

        for (Object[] result : results)
        {
            // Year and month are formatted with no decimal places, turning a value such as 3.0
            // into "3".
            String year = FormatUtility.formatPrice(((Double) result[1]).doubleValue(), 0, false);
            String month = FormatUtility.formatPrice(((Double) result[2]).doubleValue(), 0, false);
            String dateString = null;

            // Key format is MM/yy
            month = month.length() == 1 ? "0" + month : month;
            // The last two digits of the four-digit year, joined with the padded month, give keys
            // such as 03/ followed by those two digits.
            year = year.substring(2, 4);
            dateString = month + "/" + year;

            dateStringMap.put(dateString, (BigInteger) result[0]);
        }
        return dateStringMap;
    }

    /**
     * Bar chart of sent emails per month from the start of the month containing the chart start
     * date.
     */
    private BarChartModel getEmailsSentByMonthChart()
    {
        BarChartModel barModel = new BarChartModel();
        ChartSeries series = new ChartSeries();

        // Snapping to the first of the month makes the SQL lower bound and the first bar cover
        // that whole month.
        Date startDate = FormatUtility.adjustDateBeginningOfMonth(getChartStartDate());
        List<Object[]> queryResults = getEmailEventsByMonth(startDate);
        Axis xAxis = barModel.getAxis(AxisType.X);
        Axis yAxis = barModel.getAxis(AxisType.Y);

        populateMonthSeries(series, queryResults, startDate);

        series.setLabel(CHART_EMAILS_SENT_BY_MONTH);

        xAxis.setLabel("Month");
        xAxis.setTickAngle(-45);

        yAxis.setLabel("Emails Sent");
        yAxis.setMin(0);

        barModel.addSeries(series);
        barModel.setTitle(CHART_EMAILS_SENT_BY_MONTH);

        // Keeps the raw rows in chartData; getChartReport itself exports the series, not these
        // rows.
        this.setChartData(queryResults);

        return barModel;
    }

    /**
     * Line chart of sent emails per day over the chosen duration, with a date axis spanning start
     * to today.
     */
    private LineChartModel getEmailsSentByDayChart()
    {
        LineChartModel lineModel = new LineChartModel();
        ChartSeries series = new ChartSeries();

        Date startDate = getChartStartDate();
        List<Object[]> queryResults = getEmailEventsByDay(startDate);
        // A DateAxis replaces the model's default X axis further down, so points are placed by
        // date.
        Axis dateAxis = new DateAxis("Date Sent");

        Axis yAxis = lineModel.getAxis(AxisType.Y);

        populateDateSeries(series, queryResults, startDate);

        series.setLabel(CHART_EMAILS_SENT_BY_DAY);

        dateAxis.setTickAngle(-50);
        dateAxis.setTickFormat("%m/%#d/%y");
        dateAxis.setTickCount(5);
        // Axis bounds use the same SQL date strings as the series keys, so the range runs from the
        // first point to today.
        dateAxis.setMin(FormatUtility.getDateSQLString(startDate));
        dateAxis.setMax(FormatUtility.getDateSQLString(new Date()));

        yAxis.setLabel("Emails Sent");
        yAxis.setMin(0);

        lineModel.getAxes().put(AxisType.X, dateAxis);
        lineModel.addSeries(series);
        lineModel.setTitle(CHART_EMAILS_SENT_BY_DAY);

        this.setChartData(queryResults);

        return lineModel;
    }

    /**
     * Returns the lower bound for every chart query from chartDuration.
     */
    private Date getChartStartDate()
    {
        Date startDate = null;

        // A duration of 365 means year to date
        if (365 == this.getChartDuration())
        {
            // Day of year 1 of the current year; the time of day is kept, and the month charts
            // snap it to the start of the month.
            startDate = new DateTime().withDayOfYear(1).toDate();
        }
        else
        {
            // For a duration of 30 this is midnight 30 days ago.
            startDate = FormatUtility.adjustDateBeginningOfDay((new DateTime().minusDays(this.getChartDuration())).toDate());
        }
        return startDate;
    }

    /**
     * Counts sent email events for the company's agents, grouped and ordered by year and month,
     * with rows shaped as count, year, month.
     */
    private List<Object[]> getEmailEventsByMonth(Date startDate)
    {
        PersistenceInterface pi = null;
        String startDateString = FormatUtility.getDateSQLString(startDate);
        // The creator filter applies to the agent row, so only events of agents the user created
        // are counted.
        String createdByString = this.getUserId() != null ? " and mana.createdby_id=" + this.getUserId() : "";
        // Events reach agents through the metanagent_emailevents join table; only rows with sent
        // true and an event date on or after the start count.
        String query = "select count(e.id), date_part('year', eventdate) as year, date_part('month', eventdate) as month from emailevents e " + "inner join metanagent_emailevents manae on manae.emailevents_id=e.id inner join metanagent mana on mana.id=manae.metanagent_id " + "where e.sent and mana.company_id=" + getCompanyId() + " " + "and e.eventdate >= '" + startDateString + "'" + createdByString + " " + "group by 2,3 order by 2,3 asc";
        List<Object[]> results = null;

        try
        {
            pi = new PersistenceInterface();
            results = pi.getSession().createSQLQuery(query).list();
        }
        finally
        {
            if (pi != null)
            {
                pi.close();
            }
        }
        return results;
    }

    /**
     * Same counts as getEmailEventsByMonth, grouped by calendar date instead, with rows shaped as
     * count, date.
     */
    private List<Object[]> getEmailEventsByDay(Date startDate)
    {
        PersistenceInterface pi = null;
        String startDateString = FormatUtility.getDateSQLString(startDate);
        String createdByString = this.getUserId() != null ? " and mana.createdby_id=" + this.getUserId() : "";
        String query = "select count(e.id), date(eventdate) from emailevents e " + "inner join metanagent_emailevents manae on manae.emailevents_id=e.id inner join metanagent mana on mana.id=manae.metanagent_id " + "where e.sent and mana.company_id=" + getCompanyId() + " " + "and e.eventdate >= '" + startDateString + "'" + createdByString + " " + "group by 2 order by 2 asc";
        List<Object[]> results = null;

        try
        {
            pi = new PersistenceInterface();
            results = pi.getSession().createSQLQuery(query).list();
        }
        finally
        {
            if (pi != null)
            {
                pi.close();
            }
        }
        return results;
    }

    /**
     * Stacked bar chart of agent signups per month with one series per origin.
     */
    private BarChartModel getSignupsByMonthChart()
    {
        BarChartModel barModel = new BarChartModel();
        ChartSeries websiteSeries = new ChartSeries();
        ChartSeries bamSeries = new ChartSeries();
        ChartSeries inspectionSeries = new ChartSeries();

        // The month snap matches getEmailsSentByMonthChart.
        Date startDate = FormatUtility.adjustDateBeginningOfMonth(getChartStartDate());
        List<Object[]> queryResultsWebsite = getSignupsByMonh(startDate, "Website");
        List<Object[]> queryResultsBAM = getSignupsByMonh(startDate, "BAM");
        List<Object[]> queryResultsInspection = getSignupsByMonh(startDate, "Inspection Submission");
        Axis xAxis = barModel.getAxis(AxisType.X);
        Axis yAxis = barModel.getAxis(AxisType.Y);

        // Each series is filled over the same month range, so every stack has the same categories
        // even when an origin has no rows.
        populateMonthSeries(websiteSeries, queryResultsWebsite, startDate);
        populateMonthSeries(bamSeries, queryResultsBAM, startDate);
        populateMonthSeries(inspectionSeries, queryResultsInspection, startDate);

        websiteSeries.setLabel("Website");
        bamSeries.setLabel("BAM");
        inspectionSeries.setLabel("Inspection");

        xAxis.setTickAngle(-45);

        yAxis.setLabel("# of Signups");
        yAxis.setMin(0);

        barModel.addSeries(websiteSeries);
        barModel.addSeries(bamSeries);
        barModel.addSeries(inspectionSeries);
        barModel.setLegendPosition("n");
        barModel.setLegendCols(3);
        barModel.setTitle("Agent Signups by Month");
        // Stacking makes each bar's height the month's total across the three origins.
        barModel.setStacked(true);

        return barModel;
    }

    /**
     * Line chart of daily signups with a total series plus one series for each origin that has
     * rows.
     */
    private LineChartModel getSignupsByDayChart()
    {
        LineChartModel lineModel = new LineChartModel();
        ChartSeries totalSeries = new ChartSeries();
        ChartSeries websiteSeries = new ChartSeries();
        ChartSeries bamSeries = new ChartSeries();
        ChartSeries inspectionSeries = new ChartSeries();

        Date startDate = getChartStartDate();
        // A null origin leaves out the origin condition, so this query counts every signup.
        List<Object[]> queryResultsTotal = getSignupsByDay(startDate, null);
        List<Object[]> queryResultsWebsite = getSignupsByDay(startDate, "Website");
        List<Object[]> queryResultsBAM = getSignupsByDay(startDate, "BAM");
        List<Object[]> queryResultsInspection = getSignupsByDay(startDate, "Inspection Submission");
        Axis dateAxis = new DateAxis("Signup Date");
        Axis yAxis = lineModel.getAxis(AxisType.Y);
        int numSeries = 0;

        // The total series is always added first, which is why index 0 is the one removed below.
        populateDateSeries(totalSeries, queryResultsTotal, startDate);

        lineModel.addSeries(totalSeries);

        // Origins with no rows in the range are left off the chart; numSeries counts the ones
        // added.
        if (queryResultsWebsite.size() > 0)
        {
            populateDateSeries(websiteSeries, queryResultsWebsite, startDate);
            lineModel.addSeries(websiteSeries);
            numSeries++;
        }
        if (queryResultsBAM.size() > 0)
        {
            populateDateSeries(bamSeries, queryResultsBAM, startDate);
            lineModel.addSeries(bamSeries);
            numSeries++;
        }
        if (queryResultsInspection.size() > 0)
        {
            populateDateSeries(inspectionSeries, queryResultsInspection, startDate);
            lineModel.addSeries(inspectionSeries);
            numSeries++;
        }
        // With a single origin the total series would duplicate it
        if (numSeries == 1)
        {
            // For example, when only Website has rows the series are Total and Website, and
            // removing index 0 leaves Website; with no origin rows Total stays alone.
            lineModel.getSeries().remove(0);
        }

        // Labels are set after adding because the model holds these same series objects; labels on
        // series never added have no effect.
        totalSeries.setLabel("Total");
        websiteSeries.setLabel("Website");
        bamSeries.setLabel("BAM");
        inspectionSeries.setLabel("Inspection");

        dateAxis.setTickAngle(-50);
        dateAxis.setTickFormat("%m/%#d/%y");
        dateAxis.setTickCount(5);
        dateAxis.setMin(FormatUtility.getDateSQLString(startDate));
        dateAxis.setMax(FormatUtility.getDateSQLString(new Date()));

        yAxis.setLabel("# of Signups");
        yAxis.setMin(0);

        lineModel.getAxes().put(AxisType.X, dateAxis);
        lineModel.setTitle("Agent Signups by Day");
        lineModel.setLegendPosition("e");

        return lineModel;
    }

    /**
     * Counts agents created on or after the start date per year and month, shaped like
     * getEmailEventsByMonth's rows so getMonthStringMap can read them.
     */
    private List<Object[]> getSignupsByMonh(Date startDate, String origin)
    {
        PersistenceInterface pi = null;
        String startDateString = FormatUtility.getDateSQLString(startDate);
        String createdByString = this.getUserId() != null ? " and createdby_id=" + this.getUserId() : "";
        // An origin failing isValidString, such as null, adds no origin condition, giving totals
        // across origins.
        String originString = ValidationUtility.isValidString(origin) ? " and origin='" + origin + "'" : "";
        String query = "select count(id), date_part('year', datecreated) as year, date_part('month', datecreated) as month from metanagent " + "where company_id=" + getCompanyId() + " " + "and datecreated >= '" + startDateString + "'" + createdByString + originString + " " + "group by 2,3 order by 2,3 asc";
        List<Object[]> results = null;

        try
        {
            pi = new PersistenceInterface();
            results = pi.getSession().createSQLQuery(query).list();
        }
        finally
        {
            if (pi != null)
            {
                pi.close();
            }
        }
        return results;
    }

    /**
     * Daily counterpart of getSignupsByMonh, with rows shaped as count, date; a null origin gives
     * the total.
     */
    private List<Object[]> getSignupsByDay(Date startDate, String origin)
    {
        PersistenceInterface pi = null;
        String startDateString = FormatUtility.getDateSQLString(startDate);
        String createdByString = this.getUserId() != null ? " and createdby_id=" + this.getUserId() : "";
        String originString = ValidationUtility.isValidString(origin) ? " and origin='" + origin + "'" : "";
        String query = "select count(id), date(datecreated) from metanagent where company_id=" + getCompanyId() + " " + "and datecreated >= '" + startDateString + "'" + createdByString + originString + " " + "group by 2 order by 2 asc";
        List<Object[]> results = null;

        try
        {
            pi = new PersistenceInterface();
            results = pi.getSession().createSQLQuery(query).list();
        }
        finally
        {
            if (pi != null)
            {
                pi.close();
            }
        }
        return results;
    }

    /**
     * Builds one series with a point for every rep in allReps, in that order, so stacked bars for
     * different origins line up.
     */
    private ChartSeries getSignupsByRepChartSeries(List<Object[]> results, List<String> allReps, String seriesLabel)
    {
        ChartSeries series = new ChartSeries();

        for (String rep : allReps)
        {
            boolean foundRep = false;

            // A linear scan per rep; the first row whose display name matches is used.
            for (Object[] result : results)
            {
                String repName = getSignupsByRepName(result);

                if (repName.equals(rep))
                {
                    series.set(repName, (BigInteger) result[0]);
                    foundRep = true;
                    break;
                }
            }
            // Reps with no rows for this origin get an explicit zero so every series has the same
            // categories.
            if (!foundRep)
            {
                series.set(rep, new BigInteger("0"));
            }
        }
        series.setLabel(seriesLabel);

        return series;
    }

    /**
     * Lists rep display names from the query across all origins, in its count-ascending order,
     * which sets the bar order.
     */
    private List<String> getAllRepsForSignupsByRep(PersistenceInterface pi, Date startDate)
    {
        List<String> allReps = new ArrayList<String>();
        // A null origin means no origin condition, so every rep with any signup in the range is
        // included.
        List<Object[]> queryResults = this.getSignupsByRep(pi, startDate, null);

        for (Object[] result : queryResults)
        {

            String repName = getSignupsByRepName(result);
            allReps.add(repName);
        }

        return allReps;
    }

    // Prefers inspector name, then company contact name, then the user's full name
    private String getSignupsByRepName(Object[] result)
    {
        String repName = result[1] != null ? (String) result[1] : (result[2] != null ? (String) result[2] : (String) result[3] + " " + (String) result[4]);

        return repName;
    }

    /**
     * Stacked horizontal bar chart of signups per user, one series per origin, all sharing the rep
     * list as categories.
     */
    private BarChartModel getSignupsByRepChart()
    {
        PersistenceInterface pi = new PersistenceInterface("recalls");
        HorizontalBarChartModel barModel = new HorizontalBarChartModel();

        Date startDate = getChartStartDate();
        Axis xAxis = barModel.getAxis(AxisType.X);
        Axis yAxis = barModel.getAxis(AxisType.Y);
        String[] seriesOptions =
        { "Website", "BAM", "Inspection Submission" };
        // The four queries share one PersistenceInterface, closed at the end of the method.
        List<String> allUsers = this.getAllRepsForSignupsByRep(pi, startDate);

        for (String seriesOption : seriesOptions)
        {
            List<Object[]> queryResults = this.getSignupsByRep(pi, startDate, seriesOption);
            // The label drops " Submission", so the inspection series is shown as "Inspection".
            ChartSeries series = this.getSignupsByRepChartSeries(queryResults, allUsers, seriesOption.replace(" Submission", ""));

            // Origins with no rows are left out, except Website, which is kept with an extra
            // empty-named zero point so the model always has a series.
            if (queryResults.size() > 0)
            {
                barModel.addSeries(series);
            }
            else
            {
                if ("Website".equals(seriesOption))
                {
                    series.set("", 0);
                    barModel.addSeries(series);
                }
            }
        }

        yAxis.setLabel("User");

        xAxis.setLabel("# of Signups");
        xAxis.setMin(0);

        barModel.setTitle("Signups by User");
        barModel.setStacked(true);
        barModel.setLegendPosition("s");
        barModel.setLegendCols(3);

        // Closed here rather than in a finally block, after all queries have run.
        pi.close();

        return barModel;
    }

    /**
     * Counts agents per creating user with the name columns getSignupsByRepName reads; the left
     * joins keep users with no company or inspector row.
     */
    private List<Object[]> getSignupsByRep(PersistenceInterface pi, Date startDate, String origin)
    {
        String startDateString = FormatUtility.getDateSQLString(startDate);
        String createdByString = this.getUserId() != null ? " and createdby_id=" + this.getUserId() : "";
        String originString = ValidationUtility.isValidString(origin) ? " and origin='" + origin + "'" : "";
        // Grouping by all four name columns gives one row per distinct name combination, ordered
        // by count ascending.
        String query = "select count(m.id), i.inspectorname, c.contactname, u.firstname, u.lastname " + "from metanagent m " + "inner join users u on u.id=m.createdby_id " + "left join billablegroups c on c.user_id=u.id " + "left join inspectors i on i.user_id=u.id " + "where company_id=" + getCompanyId() + " " + "and datecreated >= '" + startDateString + "'" + originString + createdByString + " " + "group by 2,3,4,5 order by 1 asc";
        List<Object[]> results = null;

        results = pi.getSession().createSQLQuery(query).list();

        return results;
    }

    /**
     * Column headings for chart exports; the pie chart types match no branch and get null.
     */
    private List<String> getReportHeadings()
    {
        List<String> headings = null;

        if (CHART_EMAILS_SENT_BY_DAY.equals(this.getChartType()) || CHART_EMAILS_SENT_BY_MONTH.equals(this.getChartType()))
        {
            headings = Arrays.asList("Date Sent", "Emails Sent");
        }
        else if (CHART_SIGNUPS_BY_DAY.equals(this.getChartType()) || CHART_SIGNUPS_BY_MONTH.equals(this.getChartType()))
        {
            headings = Arrays.asList("Signup Date", "# of Signups");
        }
        else if (CHART_SIGNUPS_BY_REP.equals(this.getChartType()))
        {
            headings = Arrays.asList("User", "# of Signups");
        }
        return headings;
    }

    /**
     * The agents-by-status chart downloads the full agent list; every other type exports the
     * series of the chart shown.
     */
    public void getReport() throws IOException
    {
        if (CHART_AGENT_BY_STATUS.equals(this.getChartType()))
        {
            this.getAgentReport();
        }
        else
        {
            this.getChartReport();
        }
    }

    /**
     * Streams the current line or bar chart as an Excel file, one sheet per series named by the
     * series label.
     */
    public void getChartReport() throws IOException
    {
        List<String> headings = this.getReportHeadings();
        Map<String, List<List<String>>> sheets = new LinkedHashMap<String, List<List<String>>>();
        ByteArrayOutputStream baos = null;
        HttpServletResponse response = (HttpServletResponse) FacesContext.getCurrentInstance().getExternalContext().getResponse();
        ServletOutputStream out = response.getOutputStream();
        FacesContext faces = FacesContext.getCurrentInstance();
        String fileName = this.getChartType() + ".xls";
        List<List<String>> sheet = null;
        // Uses the line model when present, otherwise the bar model, relying on updateChart
        // leaving at most one of them set.
        List<ChartSeries> chartSeriesList = this.getLineChartModel() != null ? this.getLineChartModel().getSeries() : this.getBarChartModel().getSeries();

        for (ChartSeries chartSeries : chartSeriesList)
        {
            // A LinkedHashMap keeps the series order as sheet order; two series with the same
            // label would share one sheet, the later replacing the earlier.
            sheet = this.getReportSheet(headings, chartSeries.getData());
            sheets.put(chartSeries.getLabel(), sheet);
        }
        baos = ReportsGenerator.generateBAOS(sheets);
        // Reset discards any buffered headers or content so the file bytes are the only response
        // body.
        response.reset();
        response.setContentType("application/excel");
        response.setContentLength(baos.size());
        // The file name is the chart type plus .xls, for example "Signups by Rep.xls".
        response.setHeader("Content-disposition", "attachment; filename=" + fileName);
        baos.writeTo(out);

        out.flush();
        out.close();
        // responseComplete stops JSF from rendering a page after the file has been written.
        faces.responseComplete();
    }

    private List<String> getAgentReportHeadings()
    {
        List<String> headings = new ArrayList<String>();

        headings.add("First Name");
        headings.add("Last Name");
        headings.add("Email");
        headings.add("Phone Number");
        headings.add("Status");
        headings.add("Origin");
        headings.add("Emails Sent");

        return headings;
    }

    /**
     * Streams all agents matching the current table filters as an Excel file with one sheet named
     * Agents.
     */
    public void getAgentReport() throws IOException
    {
        Map<String, List<List<String>>> sheets = new LinkedHashMap<String, List<List<String>>>();
        ByteArrayOutputStream baos = null;
        HttpServletResponse response = (HttpServletResponse) FacesContext.getCurrentInstance().getExternalContext().getResponse();
        ServletOutputStream out = response.getOutputStream();
        FacesContext faces = FacesContext.getCurrentInstance();
        String fileName = "agents.xls";
        List<List<String>> sheet = new ArrayList<List<String>>();
        // A new LazyMetAnAgent with the same company, user, limit and search values as the table
        // is loaded directly, so the file matches the current search rather than the page shown.
        List<AgentDTO> dtos = new LazyMetAnAgent(getCompanyId(), this.getUserId(), this.isLimitSearchResults(), this.getSearchAgent()).load(0, -1, null, null, null);

        // The heading row goes first, and each data row then follows the heading order.
        sheet.add(this.getAgentReportHeadings());

        for (AgentDTO dto : dtos)
        {
            List<String> row = new ArrayList<String>();

            row.add(dto.getFirstName());
            row.add(dto.getLastName());
            row.add(dto.getEmail());
            row.add(dto.getPhoneNumber());
            row.add(dto.getStatus());
            row.add(dto.getOrigin());
            row.add("" + dto.getEmailsSent());
            sheet.add(row);
        }

        sheets.put("Agents", sheet);

        baos = ReportsGenerator.generateBAOS(sheets);

        response.reset();
        response.setContentType("application/excel");
        response.setContentLength(baos.size());
        response.setHeader("Content-disposition", "attachment; filename=" + fileName);
        baos.writeTo(out);

        out.flush();
        out.close();
        faces.responseComplete();
    }

    /**
     * Turns one series into sheet rows: the headings, then one row per category with its value as
     * text.
     */
    private List<List<String>> getReportSheet(List<String> headings, Map<Object, Number> chartData)
    {
        List<List<String>> rows = new ArrayList<List<String>>();
        List<String> row;

        rows.add(headings);

        // Rows follow the series map's iteration order, which for the date and month series is the
        // order points were added.
        for (Map.Entry<Object, Number> entry : chartData.entrySet())
        {
            row = new ArrayList<String>();
            row.add("" + entry.getKey());
            row.add("" + entry.getValue());
            rows.add(row);
        }
        return rows;
    }

    /**
     * Pie chart with one slice per agent status, counting agents created since the chart start
     * date.
     */
    private PieChartModel getAgentsByStatus()
    {
        PieChartModel pieChartModel = new PieChartModel();

        Date startDate = this.getChartStartDate();
        // Unlike the open-rate chart, an empty result leaves the pie with no slices.
        List<Object[]> agentData = this.getAgentsByStatus(startDate);

        for (Object[] agentDatum : agentData)
        {
            BigInteger count = (BigInteger) agentDatum[0];
            String status = (String) agentDatum[1];

            pieChartModel.set(status, count);
        }

        pieChartModel.setTitle(CHART_AGENT_BY_STATUS);
        pieChartModel.setLegendPosition("s");
        pieChartModel.setLegendCols(2);
        pieChartModel.setShowDataLabels(true);
        pieChartModel.setShadow(false);

        return pieChartModel;
    }

    private List<Object[]> getAgentsByStatus(Date startDate)
    {
        PersistenceInterface pi = null;
        String startDateString = FormatUtility.getDateSQLString(startDate);
        String createdByString = this.getUserId() != null ? " and createdby_id=" + this.getUserId() : "";
        String query = "select count(id), status from metanagent where company_id=" + getCompanyId() + " " + "and datecreated >= '" + startDateString + "'" + createdByString + " " + "group by 2 order by 2 asc";
        List<Object[]> results = null;

        try
        {
            pi = new PersistenceInterface();
            results = pi.getSession().createSQLQuery(query).list();
        }
        finally
        {
            if (pi != null)
            {
                pi.close();
            }
        }
        return results;
    }

    /**
     * Pie chart of opened versus unopened sent emails since the chart start date.
     */
    private PieChartModel getOpenRateChart()
    {
        PieChartModel pieChartModel = new PieChartModel();

        Date startDate = this.getChartStartDate();
        List<Object[]> openRates = this.getOpenRates(startDate);
        // Colors are collected in the same order as the slices are added, so each color follows
        // its slice.
        String seriesColors = "";

        for (Object[] openRate : openRates)
        {
            BigInteger count = (BigInteger) openRate[0];
            String openIndicator = (String) openRate[1];

            // The query orders the indicator descending, so when both exist the "true" row, and
            // with it the opened color, comes first.
            if ("true".equals(openIndicator))
            {
                pieChartModel.set("Opened", count);
                seriesColors += "90EE90, ";
            }
            else
            {
                pieChartModel.set("Unopened", count);
                seriesColors += "FF6347, ";
            }
        }
        // With no rows a single placeholder slice of value 1 keeps the pie drawable.
        if (openRates.size() == 0)
        {
            pieChartModel.set("N/A", 1);
            seriesColors = "FF6347";
        }
        else
        {
            // Each row appended its color plus ", ", so the last two characters are cut: two rows
            // give "A, B, " and become "A, B".
            seriesColors = seriesColors.substring(0, seriesColors.length() - 2);
        }
        pieChartModel.setSeriesColors(seriesColors);
        pieChartModel.setTitle("Email Open Rate");
        pieChartModel.setLegendPosition("s");
        pieChartModel.setLegendCols(2);
        pieChartModel.setShowDataLabels(true);
        pieChartModel.setShadow(false);

        return pieChartModel;
    }

    /**
     * Counts sent email events of the company's agents split by whether an open was recorded,
     * shaped as count, then 'true' or 'false'.
     */
    private List<Object[]> getOpenRates(Date startDate)
    {
        PersistenceInterface pi = null;
        String startDateString = FormatUtility.getDateSQLString(startDate);
        String createdByString = this.getUserId() != null ? " and mana.createdby_id=" + this.getUserId() : "";
        // The case turns a null opened value into 'false' and any other value into 'true', so
        // there are at most two rows.
        String query = "select count(e.id), case when opened is null then 'false' else 'true' end from emailevents e " + "inner join metanagent_emailevents manae on manae.emailevents_id=e.id inner join metanagent mana on mana.id=manae.metanagent_id " + "where e.sent and mana.company_id=" + getCompanyId() + " " + "and e.eventdate >= '" + startDateString + "'" + createdByString + " " + "group by 2 order by 2 desc";
        List<Object[]> results = null;

        try
        {
            pi = new PersistenceInterface();
            results = pi.getSession().createSQLQuery(query).list();
        }
        finally
        {
            if (pi != null)
            {
                pi.close();
            }
        }
        return results;
    }

    /**
     * Loads click counts per link for one email event and opens the clicks dialog.
     */
    public void showEmailEventClicks(long emailEventId)
    {
        PersistenceInterface pi = null;
        List<Object[]> results = null;
        List<EmailEventClickDTO> dtos = null;
        // Links with tracksopen true are excluded, and the inner join leaves out links that were
        // never clicked.
        String query = "select count(click.id), link.linkname from emaileventlink link " + "inner join emaileventclick click on click.link_id=link.id " + "where link.emailevent_id=" + emailEventId + " and link.tracksopen is false " + "group by 2 order by 2";

        try
        {
            pi = new PersistenceInterface();
            results = pi.getSession().createSQLQuery(query).list();
        }
        finally
        {
            if (pi != null)
            {
                pi.close();
            }
        }
        dtos = this.convertEmailEventClickDTOs(results);
        this.setEmailEventClicks(dtos);

        PrimeFaces.current().executeScript("PF('emailClicksDialog').show()");
        PrimeFaces.current().executeScript("centerPopup(document.getElementById('emailClicksDialog'))");

    }

    /**
     * Maps each count and link name row to a DTO.
     */
    private List<EmailEventClickDTO> convertEmailEventClickDTOs(List<Object[]> results)
    {
        List<EmailEventClickDTO> dtos = new ArrayList<EmailEventClickDTO>();

        for (Object[] result : results)
        {
            BigInteger numClicks = (BigInteger) result[0];
            String linkName = (String) result[1];

            // The BigInteger count is narrowed with intValue for the DTO.
            EmailEventClickDTO dto = new EmailEventClickDTO(linkName, numClicks.intValue());

            dtos.add(dto);
        }

        return dtos;
    }

    /**
     * Rebuilds the agent model with the current search text and resets the agents table to its
     * first page.
     */
    public void searchAgents()
    {
        LazyDataModel<AgentDTO> dtos = new LazyMetAnAgent(getCompanyId(), this.getUserId(), this.isLimitSearchResults(), this.getSearchAgent());
        DataTable dataTable = (DataTable) FacesContext.getCurrentInstance().getViewRoot().findComponent("viewAgentsForm:agents");

        this.setAgents(dtos);
        // The view must contain viewAgentsForm:agents for the reset to find the table.
        dataTable.reset();
    }

    /**
     * Builds a model for one agent's events and opens its dialog, leaving the main events table's
     * agent filter unchanged.
     */
    public void showAgentEmails(long agentId)
    {
        LazyDataModel<EmailEventDTO> agentEvents = new LazyEmailEvent(getCompanyId(), this.getUserId(), agentId);

        this.setAgentEvents(agentEvents);
        PrimeFaces.current().executeScript("PF('agentEventsDialog').show()");
        PrimeFaces.current().executeScript("centerPopup(document.getElementById('agentEventsDialog'))");
    }

    /**
     * Only the sending domain status tab triggers a Mandrill lookup; any other tab does nothing.
     */
    public void mandrillTabChange(TabChangeEvent event)
    {
        if ("sendingDomainStatusTab".equals(event.getTab().getId()))
        {
            FacesMessage msg = new FacesMessage("Tab Changed", "Active Tab: " + event.getTab().getId());
            FacesContext.getCurrentInstance().addMessage(null, msg);
            this.refreshMandrillDomains();
        }
    }

    /**
     * Loads the Mandrill sending domains for the stored key and re-renders the status panel,
     * leaving either the list or an error set.
     */
    private void refreshMandrillDomains()
    {
        // Clearing both first ensures a failed lookup never shows domains from an earlier call.
        this.setMandrillDomainsError(null);
        this.setMandrillDomains(null);

        if (!ValidationUtility.isValidString(this.getMandrillAPIKey()))
        {
            this.setMandrillDomainsError("Your Mandrill API Key is not Set");
        }
        else
        {
            // getDomains returns null when nothing came back, a SendError for an error reply, or
            // the domain list otherwise.
            Object result = SendMandrillEmail.getInstance().getDomains(this.getMandrillAPIKey());

            if (result == null)
            {
                this.setMandrillDomainsError("No response received from Mandrill API. Please double check your API Key or try again later");
            }
            else
            {
                if (result instanceof SendError)
                {
                    SendError sendError = (SendError) result;

                    this.setMandrillDomainsError("Error response received from Mandrill API. " + sendError.getMessage());
                }
                else
                {
                    this.setMandrillDomains((List<Domain>) result);
                }
            }
        }
        // The panel is re-rendered for each of the three outcomes, including a missing key.
        PrimeFaces.current().ajax().update(new String[]
        { "mandrillTabView:sendingDomainStatus" });
    }

    public LazyDataModel<AgentDTO> getAgents()
    {
        return agents;
    }

    public void setAgents(LazyDataModel<AgentDTO> agents)
    {
        this.agents = agents;
    }

    public LazyDataModel<EmailEventDTO> getEvents()
    {
        return events;
    }

    public void setEvents(LazyDataModel<EmailEventDTO> events)
    {
        this.events = events;
    }

    public List<EmailTemplateDTO> getTemplates()
    {
        return templates;
    }

    public void setTemplates(List<EmailTemplateDTO> templates)
    {
        this.templates = templates;
    }

    /**
     * Read by init to detect a change of company in the session.
     */
    public long getCompanyId()
    {
        return companyId;
    }

    public void setCompanyId(long companyId)
    {
        this.companyId = companyId;
    }

    public net.telrenor.data.agentmarketing.MetAnAgent getAgent()
    {
        return agent;
    }

    public void setAgent(net.telrenor.data.agentmarketing.MetAnAgent agent)
    {
        this.agent = agent;
    }

    public boolean isConfigurationComplete()
    {
        return configurationComplete;
    }

    public void setConfigurationComplete(boolean configurationComplete)
    {
        this.configurationComplete = configurationComplete;
    }

    public boolean isEmployee()
    {
        return isEmployee;
    }

    public void setEmployee(boolean isEmployee)
    {
        this.isEmployee = isEmployee;
    }

    public Long getEmailHeaderId()
    {
        return emailHeaderId;
    }

    public void setEmailHeaderId(Long emailHeaderId)
    {
        this.emailHeaderId = emailHeaderId;
    }

    public String getMandrillAPIKey()
    {
        return mandrillAPIKey;
    }

    public void setMandrillAPIKey(String mandrillAPIKey)
    {
        this.mandrillAPIKey = mandrillAPIKey;
    }

    public Long getUserId()
    {
        return userId;
    }

    public void setUserId(Long userId)
    {
        this.userId = userId;
    }

    public List<UserLinksDTO> getUserLinks()
    {
        return userLinks;
    }

    public void setUserLinks(List<UserLinksDTO> userLinks)
    {
        this.userLinks = userLinks;
    }

    public boolean isInspectorAdmin()
    {
        return isInspectorAdmin;
    }

    public void setInspectorAdmin(boolean isInspectorAdmin)
    {
        this.isInspectorAdmin = isInspectorAdmin;
    }

    public List<SelectItem> getAvailableAgents()
    {
        return availableAgents;
    }

    public void setAvailableAgents(List<SelectItem> availableAgents)
    {
        this.availableAgents = availableAgents;
    }

    public Long getEmailEventAgent()
    {
        return emailEventAgent;
    }

    public void setEmailEventAgent(Long emailEventAgent)
    {
        this.emailEventAgent = emailEventAgent;
    }

    public String getSendGridAPIKey()
    {
        return sendGridAPIKey;
    }

    public void setSendGridAPIKey(String sendGridAPIKey)
    {
        this.sendGridAPIKey = sendGridAPIKey;
    }

    public boolean isImportFromBAM()
    {
        return importFromBAM;
    }

    public void setImportFromBAM(boolean importFromBAM)
    {
        this.importFromBAM = importFromBAM;
    }

    public boolean isImportFromInspections()
    {
        return importFromInspections;
    }

    public void setImportFromInspections(boolean importFromInspections)
    {
        this.importFromInspections = importFromInspections;
    }

    public LineChartModel getLineChartModel()
    {
        return lineChartModel;
    }

    public void setLineChartModel(LineChartModel lineChartModel)
    {
        this.lineChartModel = lineChartModel;
    }

    public String getChartType()
    {
        return chartType;
    }

    public void setChartType(String chartType)
    {
        this.chartType = chartType;
    }

    public int getChartDuration()
    {
        return chartDuration;
    }

    public void setChartDuration(int chartDuration)
    {
        this.chartDuration = chartDuration;
    }

    public List<Object[]> getChartData()
    {
        return chartData;
    }

    public void setChartData(List<Object[]> chartData)
    {
        this.chartData = chartData;
    }

    public BarChartModel getBarChartModel()
    {
        return barChartModel;
    }

    public void setBarChartModel(BarChartModel barChartModel)
    {
        this.barChartModel = barChartModel;
    }

    public PieChartModel getPieChartModel()
    {
        return pieChartModel;
    }

    public void setPieChartModel(PieChartModel pieChartModel)
    {
        this.pieChartModel = pieChartModel;
    }

    public List<EmailEventClickDTO> getEmailEventClicks()
    {
        return emailEventClicks;
    }

    public void setEmailEventClicks(List<EmailEventClickDTO> emailEventClicks)
    {
        this.emailEventClicks = emailEventClicks;
    }

    public String getSearchAgent()
    {
        return searchAgent;
    }

    public void setSearchAgent(String searchAgent)
    {
        this.searchAgent = searchAgent;
    }

    public LazyDataModel<EmailEventDTO> getAgentEvents()
    {
        return agentEvents;
    }

    public void setAgentEvents(LazyDataModel<EmailEventDTO> agentEvents)
    {
        this.agentEvents = agentEvents;
    }

    /**
     * Created on first access so the helper is built only when a page uses it.
     */
    public MetAnAgentUpload getMetAnAgentUpload()
    {
        if (this.metAnAgentUpload == null)
        {
            this.metAnAgentUpload = new MetAnAgentUpload(this);
        }
        return metAnAgentUpload;
    }

    public void setMetAnAgentUpload(MetAnAgentUpload metAnAgentUpload)
    {
        this.metAnAgentUpload = metAnAgentUpload;
    }

    /**
     * Created on first access, like getMetAnAgentUpload.
     */
    public MetAnAgentCustomContent getCustomContent()
    {
        if (this.customContent == null)
        {
            this.customContent = new MetAnAgentCustomContent(this);
        }
        return customContent;
    }

    public void setCustomContent(MetAnAgentCustomContent customContent)
    {
        this.customContent = customContent;
    }

    /**
     * Passes false to getSession so no session is created, and returns the session's timezone
     * attribute as it was stored.
     */
    public String getTimeZoneOffset()
    {
        return (String) ((HttpSession) FacesContext.getCurrentInstance().getExternalContext().getSession(false)).getAttribute("timezone");
    }

    public List<Domain> getMandrillDomains()
    {
        return mandrillDomains;
    }

    public void setMandrillDomains(List<Domain> mandrillDomains)
    {
        this.mandrillDomains = mandrillDomains;
    }

    public String getMandrillDomainsError()
    {
        return mandrillDomainsError;
    }

    public void setMandrillDomainsError(String mandrillDomainsError)
    {
        this.mandrillDomainsError = mandrillDomainsError;
    }

    public boolean isLimitSearchResults()
    {
        return limitSearchResults;
    }

    public void setLimitSearchResults(boolean limitSearchResults)
    {
        this.limitSearchResults = limitSearchResults;
    }
}
