// Stand-in for the uni-app host: its entry activity, which would load the JS pages.
package io.dcloud;

import android.app.Activity;

public class PandoraEntry extends Activity {
}
