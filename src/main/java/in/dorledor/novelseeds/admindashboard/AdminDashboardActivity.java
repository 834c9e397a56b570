/*
 * Sets up the admin dashboard. A ViewPager gets a Pager built from the support fragment manager
 * with a count of 3, and the TabLayout is bound to that pager so its tabs follow the pager's
 * pages.
 */
package in.dorledor.novelseeds.admindashboard;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import in.dorledor.novelseeds.R;

/**
 * Admin dashboard: the tabs Products, Requests and Profile.
 */
public class AdminDashboardActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_dashboard);
        getSupportActionBar().setTitle("Admin Dashboard");

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabLayoutAdminDash);
        ViewPager viewPager = (ViewPager) findViewById(R.id.pagerAdminDash);
        viewPager.setAdapter(new Pager(getSupportFragmentManager(), 3));
        tabLayout.setupWithViewPager(viewPager);
    }
}
