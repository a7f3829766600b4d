// Stand-in for androidx.fragment's Fragment (served as an AAR, which this Maven build does not
// unpack): the lifecycle methods that FragmentManager drives, and the host accessors.
package androidx.fragment.app;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

public class Fragment
{
    AppCompatActivity host;
    View view;

    public AppCompatActivity getActivity()
    {
        return host;
    }

    public Context getContext()
    {
        return host;
    }

    public FragmentManager getFragmentManager()
    {
        return host == null ? null : host.getSupportFragmentManager();
    }

    public LayoutInflater getLayoutInflater()
    {
        return host.getLayoutInflater();
    }

    /**
     * These lifecycle methods are empty, and nothing checks that overrides call super, unlike
     * androidx Fragment, which throws SuperNotCalledException when they don't.
     */
    public void onAttach(Context context)
    {
    }

    public void onCreate(Bundle savedInstanceState)
    {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return null;
    }

    public void onActivityCreated(Bundle savedInstanceState)
    {
    }

    public void onStart()
    {
    }

    public void onResume()
    {
    }

    public void onPause()
    {
    }

    public void onStop()
    {
    }

    public void onDestroy()
    {
    }

    public void onDetach()
    {
    }

    public void onConfigurationChanged(Configuration newConfig)
    {
    }
}
