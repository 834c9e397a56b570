/*
 * Shows the welcome slides in a ViewPager and, when the button is pressed, opens UserRoleActivity.
 */
package in.dorledor.novelseeds.welcome;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import in.dorledor.novelseeds.R;
import in.dorledor.novelseeds.UserRoleActivity;

/**
 * The launcher: three welcome slides and a button to the account type screen.
 */
public class WelcomeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        ViewPager viewPager = (ViewPager) findViewById(R.id.welcome_view_pager);
        // The support fragment manager is passed so the adapter can create and keep the slide
        // fragments across swipes.
        viewPager.setAdapter(new MyPagerAdapter(getSupportFragmentManager()));

        Button next = (Button) findViewById(R.id.welcome_next_button);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This activity is not finished, so back from the role screen returns to the
                // slides.
                startActivity(new Intent(WelcomeActivity.this, UserRoleActivity.class));
            }
        });
    }
}
