/*
 * Lets the user choose an account type; each of the three buttons starts that role's screen on top
 * of this one, which stays in the back stack.
 */
package in.dorledor.novelseeds;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import in.dorledor.novelseeds.farmerdashboard.SetupFarmerProfileActivity;

public class UserRoleActivity extends AppCompatActivity {

    Button adminButton, agentButton, farmerButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_role);
        getSupportActionBar().setTitle("Account Type");

        adminButton = (Button) findViewById(R.id.admin_user_role_button_id);
        agentButton = (Button) findViewById(R.id.agent_user_role_button_id);
        farmerButton = (Button) findViewById(R.id.farmer_user_role_button_id);

        adminButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent adminLogin = new Intent(UserRoleActivity.this, AdminLoginActivity.class);
                startActivity(adminLogin);
            }
        });

        agentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No extras are added, so SetupAgentProfileActivity sees a null prevActivity and
                // takes its first-login path, opening the dashboard in a cleared task after
                // saving.
                Intent agentLogin = new Intent(UserRoleActivity.this, SetupAgentProfileActivity.class);
                startActivity(agentLogin);
            }
        });

        farmerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent farmerLogin = new Intent(UserRoleActivity.this, SetupFarmerProfileActivity.class);
                startActivity(farmerLogin);
            }
        });

    }
}
