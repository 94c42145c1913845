/*
 * Two actions for implementers: exiting the app and logging out.
 */
package com.obtenex;

public interface LogoutInterface {

    void exitFromApp();

    void logoutFromApp();
}
