// Stand-in for FlycoTabLayout's CustomTabEntity (library not served here): the data of one tab.
package com.flyco.tablayout.listener;

public interface CustomTabEntity {
    String getTabTitle();

    int getTabSelectedIcon();

    int getTabUnselectedIcon();
}
