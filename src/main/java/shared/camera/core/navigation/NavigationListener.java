package shared.camera.core.navigation;

/**
 * Implemented by the activity that hosts the setup fragments.
 */
public interface NavigationListener
{
    void onBackClicked();

    void setTitle(String fragmentName, int titleRes);

    void closeFragment();

    void onFragmentShown(String fragmentName, int titleRes);

    void goBack();
}
