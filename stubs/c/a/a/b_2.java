// Stand-in for the dialog library's button kind (its support-library dependencies are not served
// here; its shrunk names are kept because the callers use them).
package c.a.a;

public enum b_2
{
    POSITIVE, NEGATIVE
}
