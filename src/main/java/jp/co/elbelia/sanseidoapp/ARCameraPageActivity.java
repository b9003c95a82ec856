/*
 * Shows the AR camera page layout and closes the activity when its back image is tapped.
 */
package jp.co.elbelia.sanseidoapp;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

public class ARCameraPageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_arcamera_page);
        ImageView view = findViewById(R.id.arcamera_back);
        // No result is set before finish, so the caller receives none.
        view.setOnClickListener(v -> { finish(); });
    }
}
