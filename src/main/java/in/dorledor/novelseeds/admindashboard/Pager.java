package in.dorledor.novelseeds.admindashboard;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * Adapter for the admin dashboard tabs. Positions 0, 1 and 2 are Products, Requests and Profile.
 */
public class Pager extends FragmentStatePagerAdapter {

    /**
     * Titles are read by position, so a tabCount above 3 makes getPageTitle throw
     * ArrayIndexOutOfBoundsException.
     */
    private String tabTitles[] = new String[] { "Products", "Requests", "Profile"};
    int tabCount;

    //Constructor to the class
    public Pager(FragmentManager fm, int tabCount) {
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
                fragment = new AdminDashProducts();
                break;
            case 1:
                fragment = new AdminDashRequests();
                break;
            case 2:
                fragment = new AdminDashProfile();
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
