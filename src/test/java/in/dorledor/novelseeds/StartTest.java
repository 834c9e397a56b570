/*
 * Checks the launcher flow and the dashboards' tabs. The welcome pager must have three slides with
 * SliderFirst first, its next button must open the Account Type screen, and each role button there
 * must open its own login or setup screen. The dashboard test stores an admin login session and
 * business type "300" in SessionManager before launching both dashboards. It then checks each
 * dashboard's tab titles through assertTabs and the fragments behind its first two tabs.
 */
package in.dorledor.novelseeds;

import android.app.Activity;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;

import org.junit.Test;

import in.dorledor.novelseeds.admindashboard.AdminDashProducts;
import in.dorledor.novelseeds.admindashboard.AdminDashRequests;
import in.dorledor.novelseeds.admindashboard.AdminDashboardActivity;
import in.dorledor.novelseeds.agentdashboard.AgentDashHomeTab;
import in.dorledor.novelseeds.agentdashboard.AgentDashOrdersTab;
import in.dorledor.novelseeds.agentdashboard.AgentDashboardActivity;
import in.dorledor.novelseeds.farmerdashboard.SetupFarmerProfileActivity;
import in.dorledor.novelseeds.welcome.SliderFirst;
import in.dorledor.novelseeds.welcome.WelcomeActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The start, and the dashboards' tabs. */
public class StartTest extends AppTest {

    @Test
    public void launcherShowsSlidesAndAccountTypeOpensEachRole() {
        signIn("u1", "Ravi Kumar", "ravi@example.com");
        WelcomeActivity welcome = launch(WelcomeActivity.class, null);
        ViewPager slides = (ViewPager) welcome.findViewById(R.id.welcome_view_pager);
        assertEquals(3, slides.getAdapter().getCount());
        // SliderFirst being fragment 0 shows that the pager starts on the first slide.
        assertTrue(welcome.getSupportFragmentManager().getFragments().get(0) instanceof SliderFirst);

        UserRoleActivity role = (UserRoleActivity) click(welcome, R.id.welcome_next_button);
        assertEquals("Account Type", role.getSupportActionBar().getTitle());
        // click returns the activity that the button started, so the target of every role button
        // is checked from the same role screen.
        assertTrue(click(role, R.id.admin_user_role_button_id) instanceof AdminLoginActivity);
        assertTrue(click(role, R.id.agent_user_role_button_id) instanceof SetupAgentProfileActivity);
        assertTrue(click(role, R.id.farmer_user_role_button_id) instanceof SetupFarmerProfileActivity);
    }

    @Test
    public void dashboardsShowTheirThreeTabs() {
        signIn("u1", "Ravi Kumar", "ravi@example.com");
        SessionManager session = new SessionManager(org.robolectric.RuntimeEnvironment.getApplication());
        // The session is filled in before either dashboard is created. The agent dashboard below
        // is launched with this same session.
        session.createLoginSession("admin");
        session.setBusinessType("300");
        Activity admin = launch(AdminDashboardActivity.class, null);
        assertTabs(admin, R.id.tabLayoutAdminDash, "Products", "Requests", "Profile");
        // The fragments must follow the same order as the tab titles. The Profile tab's fragment
        // is not checked.
        assertTrue(((AdminDashboardActivity) admin).getSupportFragmentManager().getFragments().get(0) instanceof AdminDashProducts);
        assertTrue(((AdminDashboardActivity) admin).getSupportFragmentManager().getFragments().get(1) instanceof AdminDashRequests);

        Activity agent = launch(AgentDashboardActivity.class, null);
        assertTabs(agent, R.id.tabLayoutAgentDash, "Home", "Orders", "Profile");
        assertTrue(((AgentDashboardActivity) agent).getSupportFragmentManager().getFragments().get(0) instanceof AgentDashHomeTab);
        assertTrue(((AgentDashboardActivity) agent).getSupportFragmentManager().getFragments().get(1) instanceof AgentDashOrdersTab);
    }

    private static void assertTabs(Activity activity, int id, String... titles) {
        TabLayout tabs = (TabLayout) activity.findViewById(id);
        // The count is compared first, so a missing or extra tab fails as a count mismatch. This
        // also matters because getTabAt returns null for an index past the end.
        assertEquals(titles.length, tabs.getTabCount());
        for (int i = 0; i < titles.length; i++) assertEquals(titles[i], tabs.getTabAt(i).getText().toString());
    }
}
