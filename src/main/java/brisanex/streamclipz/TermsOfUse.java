package brisanex.streamclipz;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class TermsOfUse extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // "terms" is true for the terms of use and false for the privacy policy.
        boolean terms = getIntent().getBooleanExtra("terms", false);
        // A missing extra reads as false, so the privacy policy is the default text.
        setTitle(terms ? R.string.terms_of_use_title : R.string.privacy_policy_title);
        TextView text = new TextView(this);
        // Padding is in pixels, not dp.
        text.setPadding(48, 48, 48, 48);
        text.setText(terms ? R.string.terms_of_use : R.string.privacy_policy);
        setContentView(text);
    }
}
