// Stand-in for AnyPermission's OnPermissionProcess (library not served here): the app's step before the system is asked.
package per.goweii.anypermission;

public interface OnPermissionProcess<T> {
    void process(T data, Processor processor);

    interface Processor {
        /**
         * Goes on to ask the system for the permission.
         */
        void next();
    }
}
