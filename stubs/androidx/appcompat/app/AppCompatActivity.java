// Stand-in for androidx.appcompat's AppCompatActivity (served as an AAR, which this Maven build
// does not unpack): the framework Activity with a support fragment manager and the framework action
// bar.
package androidx.appcompat.app;

import android.app.ActionBar;
import android.app.Activity;
import android.widget.Toolbar;

import androidx.fragment.app.FragmentManager;

public class AppCompatActivity extends Activity
{
    private final FragmentManager fragmentManager = new FragmentManager(this);

    public FragmentManager getSupportFragmentManager()
    {
        return fragmentManager;
    }

    public void setSupportActionBar(Toolbar toolbar)
    {
        setActionBar(toolbar);
    }

    public ActionBar getSupportActionBar()
    {
        return getActionBar();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        fragmentManager.dispatchResume();
    }

    @Override
    protected void onPause()
    {
        fragmentManager.dispatchPause();
        super.onPause();
    }

    @Override
    public void onBackPressed()
    {
        if (fragmentManager.getBackStackEntryCount() > 0)
        {
            fragmentManager.popBackStack();
        }
        else
        {
            super.onBackPressed();
        }
    }
}
