package in.dorledor.novelseeds.utilities;

import com.google.firebase.database.FirebaseDatabase;

/**
 * The one place the app gets its Realtime Database from.
 */
public class FirebaseUtils {

    public static FirebaseDatabase getDatabase() {
        return FirebaseDatabase.getInstance();
    }
}
