package base;

import androidx.activity.ComponentActivity;

/**
 * The activity base of the app's screens.
 */
public class BaseActivity extends ComponentActivity {
}
