/*
 * Supplies the three welcome-slider fragments to a ViewPager, building one per page position.
 */
package in.dorledor.novelseeds.welcome;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class MyPagerAdapter extends FragmentPagerAdapter {
    public MyPagerAdapter(FragmentManager fm) {
        super(fm);


    }

    @Override
    public Fragment getItem(int pos) {
        // Positions 0, 1 and 2 each map to a different slider class with a fixed label argument.
        if(pos == 0){
            return SliderFirst.newInstance("FirstFragment, Instance 1");
        }
        else if(pos == 1){
            return SliderSecond.newInstance("SecondFragment, Instance 1");
        }
        else if(pos == 2){
            return SliderThird.newInstance("ThirdFragment, Instance 1");
        }
        // Any other position gives null, but getCount below keeps the pager to positions 0 to 2.
        return null;
    }

    @Override
    public int getCount() {
        return 3;
    }
}
