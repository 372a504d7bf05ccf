// Stand-in for AnyPermission's RequestListener (library not served here): the outcome of a permission request.
package per.goweii.anypermission;

public interface RequestListener {
    void onSuccess();

    void onFailed();
}
