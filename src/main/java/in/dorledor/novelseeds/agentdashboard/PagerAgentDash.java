package in.dorledor.novelseeds.agentdashboard;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * Adapter for the agent dashboard tabs. Positions 0, 1 and 2 are Home, Orders and Profile.
 */
public class PagerAgentDash extends FragmentStatePagerAdapter {

    /**
     * Titles are read by position, so a tabCount above 3 makes getPageTitle throw
     * ArrayIndexOutOfBoundsException.
     */
    private String tabTitles[] = new String[] { "Home", "Orders", "Profile"};
    int tabCount;

    //Constructor to the class
    public PagerAgentDash(FragmentManager fm, int tabCount) {
        super(fm);
        //Initializing tab count
        this.tabCount= tabCount;

    }
    //Overriding method getPageTitle()
    @Override
    public CharSequence getPageTitle(int position) {

        return tabTitles[position];
    }

    //Overriding method getItem
    @Override
    public Fragment getItem(int position) {
        //Returning the current tabs
        Fragment fragment = null;
        // Any position outside 0 to 2 returns null.
        switch (position) {
            case 0:
                fragment = new AgentDashHomeTab();
                break;
            case 1:
                fragment = new AgentDashOrdersTab();
                break;
            case 2:
                fragment = new AgentDashProfileTab();
                break;
        }
        return fragment;
    }

    //Overriden method getCount to get the number of tabs
    @Override
    public int getCount() {
        return tabCount;
    }
}
