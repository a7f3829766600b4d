// Stand-in for androidx.fragment's FragmentManager (served as an AAR, which this Maven build does
// not unpack): a small fragment host. The shown fragment is the top of the stack; commits and pops
// run later on the main looper.
package androidx.fragment.app;

import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public class FragmentManager
{
    public static final int POP_BACK_STACK_INCLUSIVE = 1;

    private final AppCompatActivity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<FragmentTransaction> stack = new ArrayList<FragmentTransaction>();
    private boolean resumed = false;

    public FragmentManager(AppCompatActivity activity)
    {
        this.activity = activity;
    }

    public FragmentTransaction beginTransaction()
    {
        return new FragmentTransaction(this);
    }

    /**
     * Counts every entry, including one committed without addToBackStack. androidx counts only
     * back-stack entries, so one plain commit gives 1 here but 0 there.
     */
    public int getBackStackEntryCount()
    {
        return stack.size();
    }

    private Fragment getTopFragment()
    {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).fragment;
    }

    public void popBackStack()
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                pop();
            }
        });
    }

    /** With a null name and POP_BACK_STACK_INCLUSIVE, every entry is popped. */
    public void popBackStack(String name, int flags)
    {
        // name and flags are ignored here, so any call empties the stack. androidx pops down to
        // the named entry and keeps that entry unless POP_BACK_STACK_INCLUSIVE is set.
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                while (!stack.isEmpty())
                {
                    pop();
                }
            }
        });
    }

    void enqueue(final FragmentTransaction transaction)
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                FragmentTransaction top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
                if (top != null)
                {
                    hide(top);
                    if (!transaction.addToBackStack)
                    {
                        stack.remove(top);
                        destroy(top.fragment);
                    }
                }
                stack.add(transaction);
                Fragment fragment = transaction.fragment;
                fragment.host = activity;
                fragment.onAttach(activity);
                fragment.onCreate(null);
                show(transaction);
            }
        });
    }

    public void dispatchResume()
    {
        resumed = true;
        Fragment top = getTopFragment();
        if (top != null && top.view != null)
        {
            top.onResume();
        }
    }

    public void dispatchPause()
    {
        resumed = false;
        Fragment top = getTopFragment();
        if (top != null && top.view != null)
        {
            top.onPause();
        }
    }

    private void pop()
    {
        if (stack.isEmpty() || activity.isDestroyed())
        {
            return;
        }
        FragmentTransaction top = stack.remove(stack.size() - 1);
        hide(top);
        destroy(top.fragment);
        if (!stack.isEmpty())
        {
            show(stack.get(stack.size() - 1));
        }
    }

    private void show(FragmentTransaction entry)
    {
        Fragment fragment = entry.fragment;
        ViewGroup container = (ViewGroup) activity.findViewById(entry.containerId);
        fragment.view = fragment.onCreateView(activity.getLayoutInflater(), container, null);
        if (fragment.view != null)
        {
            container.addView(fragment.view);
        }
        fragment.onActivityCreated(null);
        fragment.onStart();
        if (resumed)
        {
            fragment.onResume();
        }
    }

    private void hide(FragmentTransaction entry)
    {
        Fragment fragment = entry.fragment;
        if (resumed)
        {
            fragment.onPause();
        }
        fragment.onStop();
        if (fragment.view != null && fragment.view.getParent() != null)
        {
            ((ViewGroup) fragment.view.getParent()).removeView(fragment.view);
        }
        fragment.view = null;
    }

    private void destroy(Fragment fragment)
    {
        fragment.onDestroy();
        fragment.onDetach();
        fragment.host = null;
    }
}
