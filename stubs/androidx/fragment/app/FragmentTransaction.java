// Stand-in for androidx.fragment's FragmentTransaction (served as an AAR, which this Maven build
// does not unpack): one replace, an optional back-stack entry, committed later on the main looper.
package androidx.fragment.app;

public class FragmentTransaction
{
    private final FragmentManager manager;
    int containerId;
    Fragment fragment;
    boolean addToBackStack;

    FragmentTransaction(FragmentManager manager)
    {
        this.manager = manager;
    }

    public FragmentTransaction replace(int containerViewId, Fragment fragment)
    {
        this.containerId = containerViewId;
        this.fragment = fragment;
        return this;
    }

    public FragmentTransaction addToBackStack(String name)
    {
        addToBackStack = true;
        return this;
    }

    public int commit()
    {
        manager.enqueue(this);
        return 0;
    }
}
