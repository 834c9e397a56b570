/*
 * The third of three welcome-page fragments; it inflates its fixed layout and displays nothing
 * from its arguments.
 */
package in.dorledor.novelseeds.welcome;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import in.dorledor.novelseeds.R;

/**
 * Welcome slide 3 of 3, shown by MyPagerAdapter.
 */
public class SliderThird extends Fragment {

    /**
     * Stores the text in the arguments Bundle under "msg", which the framework keeps across
     * fragment re-creation.
     */
    public static SliderThird newInstance(String text) {
        SliderThird fragment = new SliderThird();
        Bundle args = new Bundle();
        args.putString("msg", text);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_slider_third, container, false);
    }
}
